/*
 * Builds an AlertDialog list of a comment's options and passes the picked one to the listener set
 * by setItemSelectedListener. Subclasses may change what is offered by overriding options.
 */
package tv.vhx.comment

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentManager
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.models.video.comment.Comment

/**
 * The options of a comment (delete, copy), shown over the screen of [fragmentManager]'s host.
 */
open class CommentOptionsBottomSheetDialog(
    protected val comment: Comment,
    private val fragmentManager: FragmentManager?
) {
    sealed class CommentOption {
        class Delete(val comment: Comment) : CommentOption()
        class Copy(val comment: Comment) : CommentOption()
    }

    private var listener: (CommentOption) -> Unit = {}

    /**
     * Delete is offered only when comment.is_the_author is true, and Copy always is, so the list
     * has one or two entries.
     */
    protected open val options: List<CommentOption>
        get() = listOfNotNull(CommentOption.Delete(comment).takeIf { comment.is_the_author }, CommentOption.Copy(comment))

    fun setItemSelectedListener(listener: (CommentOption) -> Unit) {
        this.listener = listener
    }

    fun show() {
        // With no fragment in the manager there is no context, and nothing is shown.
        val context = fragmentManager?.fragments?.firstOrNull()?.context ?: return
        // The getter builds a new list on each call, so one snapshot backs both the labels and the
        // index a tap picks.
        val options = options
        AlertDialog.Builder(context)
            .setItems(options.map {
                VHXApplication.getString(if (it is CommentOption.Delete) R.string.video_details_comment_delete else R.string.video_details_comment_copy)
            }.toTypedArray()) { _, index -> listener(options[index]) }
            .show()
    }
}
