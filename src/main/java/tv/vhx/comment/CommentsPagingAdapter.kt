/*
 * Shows paged comment rows in a RecyclerView and reports taps on them as Action values to a
 * callback passed into the constructor. Each CommentItem subtype picks a view type, the view type
 * picks a layout, and the inflated view is wrapped in a CommentViewHolder. Every new view starts
 * with a Retry click handler. Binding replaces that handler on Comment and Reply rows with
 * selection and long-press handlers.
 */
package tv.vhx.comment

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.paging.PagingDataAdapter
import androidx.recyclerview.widget.DiffUtil
import tv.vhx.R
import tv.vhx.api.models.video.comment.Comment
import tv.vhx.comment.CommentsPagingAdapter.CommentItem
import tv.vhx.extension.onClick
import tv.vhx.extension.onLongClick
import tv.vhx.extension.setPadding

/**
 * If diffCallback is null, the built-in callback below is used. By default actionHandler ignores
 * every action.
 */
open class CommentsPagingAdapter(
    private val actionHandler: (Action) -> Unit = {},
    diffCallback: DiffUtil.ItemCallback<CommentItem>? = null
) : PagingDataAdapter<CommentItem, CommentViewHolder>(
    diffCallback = diffCallback ?: object : DiffUtil.ItemCallback<CommentItem>() {

        override fun areItemsTheSame(oldItem: CommentItem, newItem: CommentItem): Boolean {
            return when {
                // Comment and Reply rows match by comment id only. Mixed subtypes never match, so
                // a Comment and a Reply with the same id count as different rows.
                oldItem is CommentItem.Comment && newItem is CommentItem.Comment -> oldItem.comment.id == newItem.comment.id
                oldItem is CommentItem.Reply && newItem is CommentItem.Reply -> oldItem.comment.id == newItem.comment.id
                oldItem is CommentItem.Empty && newItem is CommentItem.Empty -> true
                oldItem is CommentItem.Error && newItem is CommentItem.Error -> true
                else -> false
            }
        }

        override fun areContentsTheSame(oldItem: CommentItem, newItem: CommentItem): Boolean {
            // Error is not a data class, so two Error items have equal contents only when they are
            // the same instance. QnAComment's onThumbsUpClicked lambda also takes part in this
            // equality.
            return oldItem == newItem
        }
    }
) {

    sealed class Action {
        class OptionsSelected(val comment: Comment) : Action()
        class LongPressedComment(val comment: Comment) : Action()
        class SelectedComment(val comment: Comment) : Action()
        class ThumbsUpPressed(val comment: Comment) : Action()

        object Retry : Action()
    }

    sealed class CommentItem {
        data class Comment(val comment: tv.vhx.api.models.video.comment.Comment, val isBlocked: Boolean) : CommentItem()
        data class Reply(val comment: tv.vhx.api.models.video.comment.Comment, val parent: tv.vhx.api.models.video.comment.Comment, val isBlocked: Boolean) : CommentItem()
        data class LiveChatComment(val comment: tv.vhx.api.models.video.comment.Comment, val isBlocked: Boolean) : CommentItem()
        /**
         * Because onThumbsUpClicked is a var inside a data class, changing it changes equals and
         * hashCode.
         */
        data class QnAComment(val comment: tv.vhx.api.models.video.comment.Comment, val isBlocked: Boolean, var onThumbsUpClicked: (() -> Unit)? = null) : CommentItem()
        data class Empty(val message: String) : CommentItem()
        class Error(val error: Exception) : CommentItem()
    }

    sealed class DataActions {
        data class InsertItemHeader(val liveChatComment: CommentItem.LiveChatComment) : DataActions()
        data class InsertItemFooter(val liveChatComment: CommentItem.LiveChatComment) : DataActions()
        data class Remove(val liveChatComment: CommentItem.LiveChatComment) : DataActions()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CommentViewHolder {
        // A view type of 17, or any other unlisted value, falls through to the error layout.
        val layout = when (viewType) {
            14 -> R.layout.comment_layout
            15 -> R.layout.no_comments_layout
            18 -> R.layout.comment_layout
            else -> R.layout.comments_error_layout
        }
        val view = LayoutInflater.from(parent.context).inflate(layout, parent, false)
        // Setting this Retry handler first is what makes Error and Empty rows retry when tapped.
        view.onClick {
            actionHandler(Action.Retry)
        }

        return CommentViewHolder(view, actionHandler)
    }

    override fun onBindViewHolder(holder: CommentViewHolder, position: Int) {
        // The item is null while a placeholder is shown, so nothing is bound.
        val item = getItem(position) ?: return

        when (item) {
            is CommentItem.Empty -> {
                holder.setNoContentMessage(item.message)
                // An itemCount of 1 means the Empty row is the only row, so its message loses its
                // bottom padding.
                if (itemCount <= 1) {
                    holder.itemView.findViewById<TextView>(R.id.no_comments_message_textview)?.setPadding(bottom = 0)
                }
            }
            is CommentItem.Error -> return
            else -> {
                holder.bind(item)

                // Only Comment and Reply items get tap handlers. Other items return here after
                // bind and keep whatever click handler the view already has.
                val comment = (item as? CommentItem.Comment)?.comment
                    ?: (item as? CommentItem.Reply)?.comment
                    ?: return

                holder.itemView.onClick {
                    actionHandler(Action.SelectedComment(comment))
                }

                holder.itemView.onLongClick {
                    // Long press is forwarded only when the holder has a comment anchor. It
                    // returns true either way, so the event is always consumed.
                    if (holder.commentAnchor != null) {
                        actionHandler(Action.LongPressedComment(comment))
                    }
                    true
                }
            }
        }
    }

    // View types: 14 = comment, 15 = empty, 17 = error
    override fun getItemViewType(position: Int): Int {
        // Null placeholders land in the else branch and get the comment view type, 14.
        return when (getItem(position)) {
            is CommentItem.Empty -> 15
            is CommentItem.Error -> 17
            else -> 14
        }
    }
}
