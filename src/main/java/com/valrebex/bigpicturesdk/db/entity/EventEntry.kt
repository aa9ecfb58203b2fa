package com.valrebex.bigpicturesdk.db.entity

import com.valrebex.bigpicturesdk.interactions.services.EventConvertible

/**
 * A cached event, one row of the event cache. Its [payload] is the stored JSON object that
 * LocalEnvelopeConverter writes and reads back: the event and the global data it was queued with.
 * [type] names the service that cached it.
 */
data class EventEntry(
    val id: String,
    val type: String,
    override val name: String,
    override val payload: Map<String, Any?>
) : EventConvertible
