package tv.vhx.comment

/**
 * The live chat's messages; banned authors' messages show as blocked ([searchUsersBanned] redraws
 * them once the bans change).
 */
class LiveChatPagingAdapter(actionHandler: (Action) -> Unit = {}) : CommentsPagingAdapter(actionHandler) {

    /** Redraws the rows, so newly banned authors show as blocked. */
    fun searchUsersBanned() = notifyItemRangeChanged(0, itemCount)

    /** Hears the oldest shown message's key once its row is drawn, so the page before it can load. */
    var onOldestShown: (String) -> Unit = {}

    override fun onBindViewHolder(holder: CommentViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)
        if (position == itemCount - 1) (getItem(position) as? CommentItem.LiveChatComment)?.comment?.key?.let(onOldestShown)
    }
}
