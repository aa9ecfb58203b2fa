/*
 * Models a live poll with its options, state and timestamps, all nullable with defaults so a
 * no-argument constructor exists.
 */
package tv.vhx.api.models.live

import java.io.Serializable

data class Poll(
    val id: String? = null,
    val key: String? = null,
    val question: String? = null,
    val options: List<PollAnswer>? = null,
    val state: String? = null,
    val updatedAt: Long? = null,
    val createdAt: Long? = null
) : Serializable {
    /**
     * Known values for the free-text state field, compared as plain strings.
     */
    companion object {
        const val STATE_CLOSED = "closed"
        const val STATE_OPENED = "opened"
        const val STATE_ARCHIVED = "archived"
    }

}
