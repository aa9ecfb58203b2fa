/*
 * Describes a live-engagement user as stored in Firebase Realtime Database.
 */
package tv.vhx.api.models.live

import com.google.firebase.database.PropertyName

data class LiveEngagementUser(
        val id: String? = null,
        val avatarUrl: String? = null,
        val displayName: String? = null,
        @get:PropertyName("isCreator") val isCreator: Boolean = false,
        val isStaff: Boolean = false,
        val accountType: String? = null
)
