package io.swagger.client.models

import com.google.gson.annotations.SerializedName

/**
 * One event as sent: the event, the global data it was queued with and who sent it when.
 */
data class Envelope(
    @SerializedName("uuid") val uuid: String,
    @SerializedName("queued_at") val queuedAt: Long,
    @SerializedName("event") val event: Event,
    @SerializedName("tracker") val tracker: Tracker,
    @SerializedName("sent_at") val sentAt: Long,
    @SerializedName("global") val global: Event
)
