/*
 * Gson fills this set of Firebase project settings from JSON, matching each snake_case key to a
 * camelCase property through @SerializedName.
 */
package tv.vhx.api.models.live

import com.google.gson.annotations.SerializedName

/**
 * Every field is a non-null String with no default, so each one is set through the constructor,
 * and both the iOS and Android app ids travel together.
 */
data class LiveEngagementConfig(
        @SerializedName("api_key")
        val apiKey: String,
        @SerializedName("auth_domain")
        val authDomain: String,
        @SerializedName("project_id")
        val projectId: String,
        @SerializedName("database_url")
        val databaseUrl: String,
        @SerializedName("storage_bucket")
        val storageBucket: String,
        @SerializedName("messaging_sender_id")
        val messagingSenderId: String,
        @SerializedName("ios_app_id")
        val iosAppId: String,
        @SerializedName("android_app_id")
        val androidAppId: String
)
