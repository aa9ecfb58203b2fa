package tv.vhx.comment

/**
 * The live chat's messages; banned authors' messages show as blocked ([searchUsersBanned] redraws
 * them once the bans change).
 */
class LiveChatPagingAdapter(actionHandler: (Action) -> Unit = {}) : CommentsPagingAdapter(actionHandler) {

    /** Redraws the rows, so newly banned authors show as blocked. */
    fun searchUsersBanned() = notifyItemRangeChanged(0, itemCount)
}
