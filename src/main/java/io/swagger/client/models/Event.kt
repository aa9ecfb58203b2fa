package io.swagger.client.models

import com.google.gson.annotations.SerializedName

/**
 * An event as the BigPicture API takes it; [fields] is a JSON object (or "" for none).
 */
data class Event(
    @SerializedName("name") val name: String,
    @SerializedName("created_at") val createdAt: Long,
    @SerializedName("version") val version: Int,
    @SerializedName("fields") val fields: Any
)
