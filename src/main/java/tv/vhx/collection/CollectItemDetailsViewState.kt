/*
 * Mirrors each emitted details view state into the details adapter; a null state clears the list.
 */
package tv.vhx.collection

import kotlinx.coroutines.flow.collectLatest

internal suspend fun ItemDetailsFragment.collectItemDetailsViewState() {
    model.itemDetailsViewState
        .collectLatest {
            itemsDetailsAdapter.submitList(listOfNotNull(it))
        }
}
