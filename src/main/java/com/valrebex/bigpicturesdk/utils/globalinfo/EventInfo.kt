package com.valrebex.bigpicturesdk.utils.globalinfo

import com.valrebex.bigpicturesdk.interactions.services.toPayload
import io.swagger.client.models.Event

/**
 * The global data of an envelope as the SDK keeps it: the API's [Event] with typed attributes.
 */
data class EventInfo(
    val name: String,
    val createdAt: Long,
    val version: Int,
    val attributes: Map<String, Any?>
)

fun EventInfo.toEvent(): Event = Event(
    name = name,
    createdAt = createdAt,
    version = version,
    fields = attributes
)

fun Event.toEventInfo(): EventInfo = EventInfo(
    name = name,
    createdAt = createdAt,
    version = version,
    attributes = fields.toPayload().orEmpty()
)
