/*
 * Wraps the Firebase poll provider for the item screen: loadPolls passes the current poll, or
 * null, straight to the caller, and post turns the vote's boolean outcome into a Result.
 */
package tv.vhx.controllers

import com.valrebex.player.ott.models.video.OttVideo
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.models.live.LiveEngagementFirebaseProvider
import tv.vhx.api.models.live.Poll
import tv.vhx.ui.item.ItemContext

class PollsController(val itemContext: ItemContext<OttVideo>) {

    sealed class Result {
        data object Success : Result()
        class Failed(val reason: String) : Result()
    }

    /**
     * A failed vote carries the localized text of the
     * item_details_comments_post_comment_failed_message_error string as its reason.
     */
    fun post(index: Int, callback: ((Result) -> Unit)) {
        LiveEngagementFirebaseProvider.FirebasePolls.vote(index) {
            if (it) {
                callback(Result.Success)
            } else {
                callback(Result.Failed(VHXApplication.getString(R.string.item_details_comments_post_comment_failed_message_error)))
            }
        }
    }

    fun loadPolls(callback: ((Poll?) -> Unit)) {
        LiveEngagementFirebaseProvider.FirebasePolls.getPoll(callback)
    }

}
