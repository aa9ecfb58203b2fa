package tv.vhx.comment

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import tv.vhx.R
import tv.vhx.comment.CommentsPagingAdapter.Action
import tv.vhx.comment.CommentsPagingAdapter.CommentItem
import tv.vhx.databinding.ThumbsUpViewBinding

/**
 * A row of the comments list: a comment, reply, chat message or question (comment_layout), the
 * no-content message (no_comments_layout) or the error row (comments_error_layout). Its thumb and
 * "…" and a chat message's long press go to [actionHandler].
 */
class CommentViewHolder(itemView: View, private val actionHandler: (Action) -> Unit = {}) : RecyclerView.ViewHolder(itemView) {

    /** The "…" that options open from; only comment rows have it. */
    val commentAnchor: View? = itemView.findViewById(R.id.comment_anchor)

    private val author: TextView? = itemView.findViewById(R.id.comment_author)
    private val content: TextView? = itemView.findViewById(R.id.comment_content)
    private val thumbsUp = itemView.findViewById<View>(R.id.thumbs_up)?.let(ThumbsUpViewBinding::bind)

    fun setNoContentMessage(message: String) {
        itemView.findViewById<TextView>(R.id.no_comments_message_textview)?.text = message
    }

    fun bind(item: CommentItem) {
        val (comment, isBlocked) = when (item) {
            is CommentItem.Comment -> item.comment to item.isBlocked
            is CommentItem.Reply -> item.comment to item.isBlocked
            is CommentItem.LiveChatComment -> item.comment to item.isBlocked
            is CommentItem.QnAComment -> item.comment to item.isBlocked
            else -> return
        }
        author?.text = comment.embedded.user.name
        content?.text = comment.contents
        // A banned author's rows are dimmed (their texts: the list's item animator resets the row's alpha).
        listOfNotNull(author, content).forEach { it.alpha = if (isBlocked) 0.4f else 1f }
        commentAnchor?.visibility = if (item is CommentItem.Comment || item is CommentItem.Reply) View.VISIBLE else View.GONE
        commentAnchor?.setOnClickListener { actionHandler(Action.OptionsSelected(comment)) }
        // A chat message's options (copy, delete) open on a long press.
        if (item is CommentItem.LiveChatComment) itemView.setOnLongClickListener { actionHandler(Action.OptionsSelected(comment)); true }
        // Chat messages are not voted on; the others show the count, the thumb marked once the
        // customer voted.
        thumbsUp?.root?.visibility = if (item is CommentItem.LiveChatComment) View.GONE else View.VISIBLE
        thumbsUp?.apply {
            countText.text = (comment.thumbsUp ?: 0).toString()
            thumbsUpImageView.isSelected = comment.userVoted == true
            root.setOnClickListener {
                if (item is CommentItem.QnAComment) item.onThumbsUpClicked?.invoke() else actionHandler(Action.ThumbsUpPressed(comment))
            }
        }
    }
}
