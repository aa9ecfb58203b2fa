/*
 * Hands each item details state to a collector built for this fragment.
 */
package tv.vhx.video

import kotlinx.coroutines.flow.collectLatest

suspend fun collectItemDetailsViewState(fragment: VideoDetailsFragment) {
    fragment.model.itemDetailsViewState.collectLatest(itemDetailsViewStateCollector(fragment = fragment))
}
