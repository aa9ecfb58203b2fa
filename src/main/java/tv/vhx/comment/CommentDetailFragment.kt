/*
 * Builds a plain vertical layout that shows one comment's author name and text in white on black,
 * from the Comment handed to newInstance.
 */
package tv.vhx.comment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import tv.vhx.api.models.video.comment.Comment
import tv.vhx.ui.item.ContextParent

/**
 * One comment opened over the video's details: its author and text. [onAction] hears what it asks.
 */
class CommentDetailFragment : Fragment() {

    sealed class Action {
        object RequestPermission : Action()
    }

    /**
     * Only the class itself can set this, so the callback given to newInstance stays the one used.
     */
    var onAction: (Action) -> Unit = {}
        private set

    /**
     * Only newInstance sets this, and onCreateView reads it, so the fragment has to be made
     * through newInstance.
     */
    private lateinit var comment: Comment

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(32, 32, 32, 32)
            setBackgroundColor(0xFF000000.toInt())
            // A clickable root consumes touches, so taps on it don't reach the views beneath.
            isClickable = true
            addView(TextView(context).apply { text = comment.embedded.user.name; setTextColor(0xFFFFFFFF.toInt()) })
            addView(TextView(context).apply { text = comment.content; setTextColor(0xFFFFFFFF.toInt()) })
        }

    companion object {
        fun newInstance(comment: Comment, contextParent: ContextParent?, onAction: (Action) -> Unit) =
            CommentDetailFragment().apply {
                this.comment = comment
                this.onAction = onAction
                // The comment and the callback are kept as fields; only the context parent goes
                // into the arguments.
                arguments = bundleOf("contextParent" to contextParent)
            }
    }
}
