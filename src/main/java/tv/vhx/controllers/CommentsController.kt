package tv.vhx.controllers

import com.valrebex.player.ott.models.video.OttVideo
import io.reactivex.android.schedulers.AndroidSchedulers
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.controllers.access.AccessController
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.ui.item.ItemContext

/**
 * Posts the customer's comments on a video to the OTT API. Only a customer who may comment
 * (AccessController.canComment) posts; the others, and those the API turns away, need permission.
 */
class CommentsController(val itemContext: ItemContext<OttVideo>) {

    sealed class Result {
        data object Success : Result()
        data object NeedPermission : Result()
        class Failed(val reason: String) : Result()
    }

    /** The callback runs on the main thread. */
    fun post(content: String, callback: (Result) -> Unit) {
        if (!AccessController.canComment(itemContext)) return callback(Result.NeedPermission)
        BrandInteractor.siteApiClient.video(itemContext.item.id).postComment(content)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ callback(Result.Success) }) { error ->
                val code = (error as? VimeoOTTApiClient.ApiException)?.code
                callback(
                    if (code == 401 || code == 403) Result.NeedPermission
                    else Result.Failed(VHXApplication.getString(R.string.item_details_comments_post_comment_failed_message_error))
                )
            }
    }
}
