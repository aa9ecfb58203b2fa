/*
 * Question models a live Q&A question as stored in Firebase. The fields marked @get:Exclude
 * (pinned, voted by this user, thumbs-up count) are ignored by Firebase mapping and are set on the
 * client. The companion turns a question into a QnAComment so the comments paging adapter can show
 * Q&A entries as ordinary comments.
 */
package tv.vhx.api.models.live

import com.google.firebase.database.Exclude
import java.util.Date
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.models.Customer
import tv.vhx.api.models.Link
import tv.vhx.api.models.video.comment.Comment
import tv.vhx.api.models.video.comment.CommentEmbedded
import tv.vhx.api.models.video.comment.CommentLinks
import tv.vhx.comment.CommentsPagingAdapter
import tv.vhx.util.Branded

/**
 * Every field has a default, so Firebase gets the no-argument constructor it needs.
 */
data class Question (
    val id: String? = null,
    val text: String? = null,
    val state: String? = "asked",
    val user: LiveEngagementUser? = null,
    val anonymous: Boolean? = false,
    val isQnaModerated: Boolean? = false,
    val createdAt: Long? = Date().time,
    val votes: Map<String, Vote>? = null,

    @get:Exclude
    val isPinnedQuestion: Boolean? = false,

    @get:Exclude
    val userVoted: Boolean? = null,

    @get:Exclude
    val thumbsUp: Long? = null
) {

    companion object {

        fun toQuestionComment(question: Question?): CommentsPagingAdapter.CommentItem.QnAComment? {
            var commentItem: CommentsPagingAdapter.CommentItem.QnAComment? = null
            // createdAt defaults to the construction time, so this falls back to now only when the
            // value is explicitly null.
            val date = if (question?.createdAt == null) {
                Date()
            } else {
                Date(question.createdAt)
            }
            // A null or empty display name shows the localized anonymous label. The anonymous flag
            // is not checked here; it only blanks the avatar below.
            val userDisplayName = if (question?.user?.displayName.isNullOrEmpty()) {
                VHXApplication.context.getString(R.string.item_details_tabs_anonymous_text)
            } else {
                question?.user?.displayName
            }

            // A null question skips this block, and the method returns null.
            question?.let {
                // The pinned flag is passed as isHost. Links, counts and other unused Comment
                // fields get empty or zero placeholders.
                commentItem = CommentsPagingAdapter.CommentItem.QnAComment(
                    Comment(
                        CommentLinks(Link(""), Link("")),
                        0L,
                        CommentEmbedded(
                            Customer(
                                question.user?.id,
                                null,
                                userDisplayName,
                                ""
                            ),
                            null
                        ),
                        0,
                        question.text ?: "",
                        0,
                        date,
                        Date(),
                        "",
                        Branded.getSiteId(),
                        question.thumbsUp,
                        question.userVoted,
                        if (question.anonymous == true) "" else question.user?.avatarUrl,
                        question.id,
                        isHost = question.isPinnedQuestion == true
                    ),
                    false
                )
            }
            return commentItem
        }
    }
}
