package com.valrebex.bigpicturesdk.interactions.services

import com.valrebex.bigpicturesdk.db.LocalEnvelopeConverter
import com.valrebex.bigpicturesdk.db.entity.EventEntry
import io.swagger.client.models.Envelope

/**
 * An event a [Service] can send: its [name] and the fields of its [payload] (null for none).
 */
interface EventConvertible {
    val name: String
    val payload: Map<String, Any?>?
}

/**
 * An [Envelope] that could not be sent; [convert] makes the cache row that keeps it.
 */
class EnvelopeEvent(private val envelope: Envelope) : EventConvertible {

    override val name: String get() = envelope.event.name

    override val payload: Map<String, Any?>? get() = envelope.event.fields.toPayload()

    fun convert(type: String): EventEntry = EventEntry(
        id = envelope.uuid,
        type = type,
        name = name,
        payload = LocalEnvelopeConverter.payloadOf(envelope)
    )
}

fun Envelope.createEventConvertible(): EnvelopeEvent = EnvelopeEvent(this)

/**
 * The fields of an event as a map with String keys; null when they are not a JSON object.
 */
internal fun Any.toPayload(): Map<String, Any?>? =
    (this as? Map<*, *>)?.entries?.associate { (key, value) -> key.toString() to value }
