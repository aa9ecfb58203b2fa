package tv.vhx.comment

/** The questions of the live Q&A. */
class QnAPagingAdapter(actionHandler: (Action) -> Unit = {}) : CommentsPagingAdapter(actionHandler)
