package com.valrebex.bigpicturesdk.db

import com.google.gson.GsonBuilder
import com.google.gson.ToNumberPolicy
import com.google.gson.reflect.TypeToken
import io.swagger.client.models.Envelope
import io.swagger.client.models.Event

/**
 * Converts between an [Envelope] and the JSON object a cache row stores for it:
 * `{"event": {…}, "global": {…}}`, each an [Event] as the API writes it.
 */
object LocalEnvelopeConverter {

    private const val EVENT = "event"
    private const val GLOBAL = "global"

    // Whole numbers come back as Long, not Gson's default Double, so stored fields keep their type.
    private val gson = GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create()
    private val jsonObjectType = object : TypeToken<Map<String, Any?>>() {}.type

    fun payloadOf(envelope: Envelope): Map<String, Any?> =
        fromText(gson.toJson(mapOf(EVENT to envelope.event, GLOBAL to envelope.global)))

    fun eventFromJson(payload: Map<String, Any?>): Event? = eventAt(payload, EVENT)

    fun globalFromJson(payload: Map<String, Any?>): Event? = eventAt(payload, GLOBAL)

    fun toText(payload: Map<String, Any?>): String = gson.toJson(payload)

    fun fromText(text: String): Map<String, Any?> = gson.fromJson(text, jsonObjectType)

    private fun eventAt(payload: Map<String, Any?>, key: String): Event? =
        payload[key]?.let { gson.fromJson(gson.toJsonTree(it), Event::class.java) }
}
