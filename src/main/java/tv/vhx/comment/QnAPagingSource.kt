/*
 * Loads all Q&A questions for a paging list in one page and turns each into a comment item with a
 * vote toggle. An empty result becomes a single placeholder item. Any exception becomes a single
 * error item, so failures still reach the list as a page.
 */
package tv.vhx.comment

import androidx.paging.PagingSource
import androidx.paging.PagingState

import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.models.live.Question
import tv.vhx.comment.CommentsPagingAdapter.CommentItem
import tv.vhx.controllers.QnAController

class QnAPagingSource : PagingSource<Int, CommentItem>() {
    private val defaultKey = 1

    /**
     * Refresh always restarts from key 1. Load never reads the key, so this value only satisfies
     * the API.
     */
    override fun getRefreshKey(state: PagingState<Int, CommentItem>): Int? = defaultKey

    override suspend fun load(params: LoadParams<Int>): LoadResult<Int, CommentItem> {
        return try {
            // A null result from the controller is treated the same as no questions.
            val questions =
                QnAController().loadQuestions() ?: listOf<Question>()

            val items = if (questions.isEmpty()) {
                listOf(
                    CommentItem.Empty(
                        VHXApplication.getString(R.string.item_details_comments_no_replies_text)
                    )
                )
            } else {
                // Questions that cannot be turned into a comment item are dropped. A question's
                // thumb votes for it, or takes the vote back.
                questions.mapNotNull {
                    Question.toQuestionComment(it)?.apply { onThumbsUpClicked = { QnAController().toggleVote(comment) } }
                }
            }

            // All questions arrive in a single page.
            return LoadResult.Page(
                data = items,
                prevKey = null,
                nextKey = null
            )

        } catch (e: Exception) {
            // Failures are delivered as a normal page holding an Error item, not as
            // LoadResult.Error, so the list renders the error as a row.
            LoadResult.Page(
                listOf(CommentItem.Error(e)),
                null,
                null
            )
        }
    }
}
