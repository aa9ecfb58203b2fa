package tv.vhx.comment

import androidx.paging.PagingSource
import androidx.paging.PagingState
import com.google.firebase.database.DataSnapshot
import kotlinx.coroutines.tasks.await
import tv.vhx.api.models.live.LiveChatMessage
import tv.vhx.api.models.live.LiveEngagementFirebaseProvider

class LiveChatPagingSource : PagingSource<String, CommentsPagingAdapter.CommentItem>() {
    override fun getRefreshKey(state: PagingState<String, CommentsPagingAdapter.CommentItem>): String = ""

    /**
     * The key is a message key from the last page; the first load has none and loads the newest
     * page (""). Each page is shown newest first and only prepends older messages.
     */
    override suspend fun load(params: LoadParams<String>): LoadResult<String, CommentsPagingAdapter.CommentItem> {
        try {
            val comments = LiveEngagementFirebaseProvider.FirebaseLiveChat.getLiveChatMessages(params.key ?: "")?.await()
                    ?.children
                    ?.mapNotNull { it }

            if (comments?.isNotEmpty() == true) {
                // Results are reversed, so the first snapshot, comments.first(), is the oldest and
                // becomes the key for the next older page.
                return LoadResult.Page(comments.reversed().mapNotNull { dataSnapshot ->
                    dataSnapshot.getValue(LiveChatMessage::class.java)
                        ?.copy(key = dataSnapshot.key)
                        ?.run { LiveChatMessage.toLiveChatComment(this) }
                }, null, comments.first().key)
            } else {
                // An empty result ends paging in both directions.
                return LoadResult.Page(emptyList(), null, null)
            }
        } catch (e: Exception) {
            // A failure becomes a one-item page with an Error item, so the list can show it, and
            // paging stops with no next keys.
            return LoadResult.Page(listOf(CommentsPagingAdapter.CommentItem.Error(e)), null, null)
        }
    }
}
