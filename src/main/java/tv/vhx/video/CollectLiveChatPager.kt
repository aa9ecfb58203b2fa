/*
 * Streams live chat snapshots into the chat adapter, and does nothing while that adapter is null.
 */
package tv.vhx.video

import androidx.paging.PagingData
import kotlinx.coroutines.flow.collectLatest

internal suspend fun VideoDetailsFragment.collectLiveChatPager() {
    model.liveChatPagerFlow.collectLatest { items ->
        liveChatPagingAdapter?.onOldestShown = model::loadOlderChat
        // Each snapshot becomes one fixed page.
        liveChatPagingAdapter?.submitData(PagingData.from(items))
    }
}
