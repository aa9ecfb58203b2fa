/*
 * Feeds item content pages to the adapter, and collectLatest cancels a superseded submission.
 */
package tv.vhx.video

import kotlinx.coroutines.flow.collectLatest

internal suspend fun VideoDetailsFragment.collectItemContent() {
    model.itemContentFlow.collectLatest { data ->
        itemsPagingAdapter.submitData(data)
    }
}
