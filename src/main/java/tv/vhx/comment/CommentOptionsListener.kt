package tv.vhx.comment

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import tv.vhx.controllers.CommentsController
import tv.vhx.video.VideoDetailsFragment
import tv.vhx.video.deleteCommentFromOptions

/**
 * What a screen with comments gives their options sheet: where it shows, the comments' controller,
 * and how to refresh after an option ran.
 */
interface CommentOptionsListener {
    fun getFragment(): Fragment
    fun getCommentsController(): CommentsController?
    fun refreshComments()
    fun updateBlockedUsers()

    /** Copies a comment's text, or deletes it as its "…" does (the list refreshes). */
    val optionsListener: (CommentOptionsBottomSheetDialog.CommentOption) -> Unit
        get() = { option ->
            when (option) {
                is CommentOptionsBottomSheetDialog.CommentOption.Copy -> {
                    val clipboard = getFragment().requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    clipboard.setPrimaryClip(ClipData.newPlainText("Comment", option.comment.content))
                }
                is CommentOptionsBottomSheetDialog.CommentOption.Delete -> getFragment().viewLifecycleOwner.lifecycleScope
                    .launch { deleteCommentFromOptions(getFragment() as VideoDetailsFragment, option.comment) }
            }
        }
}
