package tv.vhx.video

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import android.app.Dialog
import android.os.Bundle
import androidx.core.os.bundleOf
import kotlinx.coroutines.tasks.await
import tv.vhx.R
import tv.vhx.api.models.live.LiveEngagementFirebaseProvider
import tv.vhx.api.models.video.comment.Comment
import tv.vhx.controllers.ItemActionsController
import tv.vhx.controllers.access.AccessResult
import tv.vhx.ui.item.ItemDetailsView
import tv.vhx.ui.item.action.CallToAction

/** Removes a live chat message the customer wrote, then refreshes the chat. */
suspend fun deleteCommentFromOptions(fragment: VideoDetailsFragment, comment: Comment) {
    runCatching { LiveEngagementFirebaseProvider.FirebaseLiveChat.deleteChat(comment)?.await() }
    fragment.liveChatPagingAdapter?.refresh()
}

/** What picking an option of an up-next item does once the item-actions sheet ran it: the list is redrawn. */
fun onPlaylistOptionSelected(uiActions: VideoDetailsUiActions): (ItemActionsController.Action) -> Unit = { _ ->
    (uiActions as? VideoDetailsViewModel.UiActions)?.expand(animate = false)
}

/** Hands each details header state to the screen's details adapter. */
fun itemDetailsViewStateCollector(fragment: VideoDetailsFragment): suspend (ItemDetailsView.State?) -> Unit = { state ->
    state?.let { fragment.submitItemDetailsState(it) }
}

/** Opens the next video from a call-to-action. */
object WatchNowHandler {
    fun runAction(parent: Fragment, action: CallToAction.WatchNext) {
        (parent as? VideoDetailsFragment)?.model?.navigateToTarget(action)
    }
}

/** Adds to an access result what its dialog shows (nothing more is known here: it is shown as it is). */
class ContextDecorator {
    @Suppress("UNUSED_PARAMETER")
    fun resolveAccessResultViews(parentId: Long?, accessResult: AccessResult.AccessDenied): AccessResult.AccessDenied = accessResult
}

/**
 * The purchase prompt for a video the customer may not watch: no purchase goes through here (the
 * stores answer unpaid), so it only tells and closes.
 */
class AccessDeniedFragmentDialog : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog = AlertDialog.Builder(requireContext())
        .setTitle(R.string.video_details_purchase_title)
        .setMessage(getString(R.string.video_details_purchase_message, requireArguments().getString(TITLE).orEmpty()))
        .setPositiveButton(R.string.video_details_ok, null)
        .create()

    companion object {
        const val TAG = "tv.vhx.video.AccessDeniedFragmentDialog"
        private const val TITLE = "title"

        fun create(accessDenied: AccessResult.AccessDenied) = AccessDeniedFragmentDialog().apply {
            val title = (accessDenied as? AccessResult.AccessDenied.RequiresPurchase)?.videoContext?.item?.title
            arguments = bundleOf(TITLE to title)
        }
    }
}
