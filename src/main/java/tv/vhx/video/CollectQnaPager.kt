/*
 * Streams Q&A paging data into the optional adapter, and newer emissions cancel older submissions.
 */
package tv.vhx.video

import kotlinx.coroutines.flow.collectLatest

internal suspend fun VideoDetailsFragment.collectQnaPager() {
    model.qNaPagerFlow.collectLatest { qnaPagingData ->
        qNaPagingAdapter?.submitData(qnaPagingData)
    }
}
