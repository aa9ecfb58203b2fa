package tv.vhx.controllers

import com.valrebex.player.ott.models.video.OttVideo
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.models.live.LiveEngagementFirebaseProvider
import tv.vhx.controllers.access.AccessController
import tv.vhx.ui.item.ItemContext

/**
 * Posts to the live chat of the room LiveEngagementFirebaseProvider is connected to. When the
 * event requires registration, only a customer who may comment on it posts.
 */
class LiveChatController(val itemContext: ItemContext<OttVideo>) {

    sealed class Result {
        data object Success : Result()
        data object NeedPermission : Result()
        class Failed(val reason: String) : Result()
    }

    fun post(content: String, callback: (Result) -> Unit) {
        if (LiveEngagementFirebaseProvider.liveEngagementRegistrationRequired == true && !AccessController.canComment(itemContext)) {
            return callback(Result.NeedPermission)
        }
        LiveEngagementFirebaseProvider.FirebaseLiveChat.post(content) { isSuccessful, exception ->
            callback(
                if (isSuccessful) Result.Success
                else Result.Failed(exception?.message ?: VHXApplication.getString(R.string.item_details_comments_post_comment_failed_message_error))
            )
        }
    }
}
