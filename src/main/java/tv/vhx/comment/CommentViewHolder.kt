package tv.vhx.comment

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import tv.vhx.R
import tv.vhx.comment.CommentsPagingAdapter.CommentItem
import tv.vhx.databinding.ThumbsUpViewBinding

/**
 * A row of the comments list: a comment, reply, chat message or question (comment_layout), the
 * no-content message (no_comments_layout) or the error row (comments_error_layout).
 */
class CommentViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    /** The "…" that options open from; only comment rows have it. */
    val commentAnchor: View? = itemView.findViewById(R.id.comment_anchor)

    private val author: TextView? = itemView.findViewById(R.id.comment_author)
    private val content: TextView? = itemView.findViewById(R.id.comment_content)
    private val thumbsUp = itemView.findViewById<View>(R.id.thumbs_up)?.let(ThumbsUpViewBinding::bind)

    fun setNoContentMessage(message: String) {
        itemView.findViewById<TextView>(R.id.no_comments_message_textview)?.text = message
    }

    fun bind(item: CommentItem) {
        val comment = when (item) {
            is CommentItem.Comment -> item.comment
            is CommentItem.Reply -> item.comment
            is CommentItem.LiveChatComment -> item.comment
            is CommentItem.QnAComment -> item.comment
            else -> return
        }
        author?.text = comment.embedded.user.name
        content?.text = comment.contents
        commentAnchor?.visibility = if (item is CommentItem.Comment || item is CommentItem.Reply) View.VISIBLE else View.GONE
        // Only questions are voted on: the count, and the thumb marked once the customer voted.
        thumbsUp?.root?.visibility = if (item is CommentItem.QnAComment) View.VISIBLE else View.GONE
        if (item is CommentItem.QnAComment) thumbsUp?.apply {
            countText.text = (comment.thumbsUp ?: 0).toString()
            thumbsUpImageView.isSelected = comment.userVoted == true
            root.setOnClickListener { item.onThumbsUpClicked?.invoke() }
        }
    }
}
