package tv.vhx.comment

import androidx.paging.PagingSource
import androidx.paging.PagingState
import kotlinx.coroutines.rx2.await
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.comment.CommentsPagingAdapter.CommentItem
import tv.vhx.interactors.brand.BrandInteractor

/**
 * A video's comments, newest first, as the OTT API lists them in one page; an empty list shows its
 * placeholder and a failed load one Error item (the retry row).
 */
class CommentsPagingSource(private val videoId: Long) : PagingSource<Int, CommentItem>() {

    override fun getRefreshKey(state: PagingState<Int, CommentItem>): Int = 1

    override suspend fun load(params: LoadParams<Int>): LoadResult<Int, CommentItem> = try {
        val comments = BrandInteractor.siteApiClient.video(videoId).comments().await().items
        val items = if (comments.isEmpty()) {
            listOf(CommentItem.Empty(VHXApplication.getString(R.string.item_details_comments_no_comments_text)))
        } else {
            comments.map { CommentItem.Comment(it, isBlocked = false) }
        }
        LoadResult.Page(items, prevKey = null, nextKey = null)
    } catch (e: Exception) {
        LoadResult.Page(listOf(CommentItem.Error(e)), prevKey = null, nextKey = null)
    }
}
