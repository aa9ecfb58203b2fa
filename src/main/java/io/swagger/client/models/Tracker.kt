package io.swagger.client.models

import com.google.gson.annotations.SerializedName

/**
 * The client library that sent an envelope.
 */
data class Tracker(
    @SerializedName("name") val name: String,
    @SerializedName("version") val version: String
)
