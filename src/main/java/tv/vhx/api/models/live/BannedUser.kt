/*
 * Carries one optional user id, which defaults to null.
 */
package tv.vhx.api.models.live

data class BannedUser(
        val userId: String? = null
)
