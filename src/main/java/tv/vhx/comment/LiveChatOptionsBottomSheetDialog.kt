package tv.vhx.comment

import androidx.fragment.app.FragmentManager
import tv.vhx.api.models.video.comment.Comment

/** The options of a live chat message: the same as a comment's. */
class LiveChatOptionsBottomSheetDialog(comment: Comment, fragmentManager: FragmentManager?) :
    CommentOptionsBottomSheetDialog(comment, fragmentManager)
