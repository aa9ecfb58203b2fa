/*
 * Holds one live chat message and converts it into a comment item, so live chat can be rendered
 * through the comments paging adapter. Fields the chat does not have are filled with empty links,
 * zero counts and empty strings.
 */
package tv.vhx.api.models.live

import java.util.Date

import tv.vhx.api.models.Customer
import tv.vhx.api.models.Link
import tv.vhx.api.models.video.comment.Comment
import tv.vhx.api.models.video.comment.CommentEmbedded
import tv.vhx.api.models.video.comment.CommentLinks
import tv.vhx.comment.CommentsPagingAdapter
import tv.vhx.util.Branded

/**
 * createdAt is passed to Date(Long), so it is read as epoch milliseconds; the default 0 maps to
 * the epoch itself.
 */
data class LiveChatMessage(
        val contents: String? = null,
        val createdAt: Long = 0,
        val user: LiveEngagementUser? = null,
        val key: String? = null
) {

        companion object {

                // Maps a live chat message onto the comment model so the comments adapter can render it.
                fun toLiveChatComment(chat: LiveChatMessage): CommentsPagingAdapter.CommentItem.LiveChatComment {

                        // Both links use an empty URL because a live chat message has no likes or
                        // replies endpoint.
                        val commentLinks = CommentLinks(
                                likesLink = Link(""),
                                repliesLink = Link("")
                        )

                        // The user's id and name become null when the message has no user, and the
                        // uri is always empty.
                        val commentEmbedded = CommentEmbedded(
                                user = Customer(
                                        id = chat.user?.id,
                                        null,
                                        name = chat.user?.displayName,
                                        uri = ""
                                ),
                                replies = null
                        )

                        // The unnamed arguments depend on their position in the Comment
                        // constructor. A null contents becomes "", and the second Date() stamps
                        // the current time. The avatar is kept only for the creator; everyone else
                        // gets "". A missing user counts as not the author.
                        val comment = Comment(
                                links = commentLinks,
                                0L,
                                embedded = commentEmbedded,
                                0,
                                contents = chat.contents ?: "",
                                0,
                                createdAt = Date(chat.createdAt),
                                Date(),
                                content_type = "",
                                site_id = Branded.siteId,

                                avatarUrl = if (chat.user?.isCreator == true) chat.user?.avatarUrl else "",
                                key = chat.key,
                                is_the_author = chat.user?.isCreator == true
                        )

                        return CommentsPagingAdapter.CommentItem.LiveChatComment(comment, false)
                }
        }
}
