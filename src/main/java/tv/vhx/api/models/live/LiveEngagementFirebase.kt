/*
 * Bundles an app name, a nested LiveEngagementConfig and a JWT string, all read by Gson.
 */
package tv.vhx.api.models.live

import com.google.gson.annotations.SerializedName

data class LiveEngagementFirebase(
    @SerializedName("app_name")
    val appName: String,
    @SerializedName("config")
    val liveEngagementConfig: LiveEngagementConfig,
    @SerializedName("jwt")
    val jwt: String,
)
