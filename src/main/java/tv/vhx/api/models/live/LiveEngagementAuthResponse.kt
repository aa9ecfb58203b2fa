/*
 * Auth reply for live engagement: the room's uri, id, type and hash, the Firebase settings and the
 * user. Gson annotations map the snake_case keys.
 */
package tv.vhx.api.models.live

import com.google.gson.annotations.SerializedName

data class LiveEngagementAuthResponse(
        val uri: String,
        @SerializedName("room_id")
        val roomId: String,
        @SerializedName("room_type")
        val roomType: String,
        @SerializedName("room_hash")
        val roomHash: String,
        @SerializedName("firebase")
        val firebase: LiveEngagementFirebase,
        @SerializedName("user")
        val liveEngagementUser: LiveEngagementUser
)
