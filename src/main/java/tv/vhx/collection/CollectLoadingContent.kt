/*
 * Copies each loading flag into the content view state, keeping its other fields unchanged.
 */
package tv.vhx.collection

import kotlinx.coroutines.flow.collectLatest

internal suspend fun ItemDetailsFragment.collectLoadingContent() {
    model.isLoadingContent.collectLatest {
        itemContentViewState.value = itemContentViewState.value.copy(isLoading = it)
    }
}
