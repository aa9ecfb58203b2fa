package tv.vhx.api.models.video.comment

import com.google.gson.annotations.SerializedName
import java.util.Date
import tv.vhx.api.models.Customer
import tv.vhx.api.models.Link

/**
 * A comment on a video as the OTT API sends it; live chat messages and Q&A questions are shown
 * through it too (their Firebase [key], the Q&A [thumbsUp] count and whether the customer voted).
 */
data class Comment(
    @SerializedName("_links") val links: CommentLinks,
    @SerializedName("id") val id: Long,
    @SerializedName("_embedded") val embedded: CommentEmbedded,
    @SerializedName("likes_count") val likesCount: Int,
    @SerializedName("content") val contents: String,
    @SerializedName("replies_count") val repliesCount: Int,
    @SerializedName("created_at") val createdAt: Date,
    @SerializedName("updated_at") val updatedAt: Date,
    @SerializedName("content_type") val content_type: String,
    @SerializedName("site_id") val site_id: Long,
    @SerializedName("thumbs_up") val thumbsUp: Long? = null,
    @SerializedName("user_voted") val userVoted: Boolean? = null,
    @SerializedName("avatar_url") val avatarUrl: String? = null,
    val key: String? = null,
    @SerializedName("is_the_author") val is_the_author: Boolean = false,
    @SerializedName("is_host") val isHost: Boolean = false,
    @SerializedName("deleted") val wasDeleted: Boolean = false
) {
    /** The comment's text. */
    val content: String
        get() = contents
}

data class CommentLinks(
    @SerializedName("likes") val likesLink: Link,
    @SerializedName("replies") val repliesLink: Link
)

/** The author, and the replies when the API embeds them. */
data class CommentEmbedded(
    @SerializedName("user") val user: Customer,
    @SerializedName("replies") val replies: List<Comment>?
)
