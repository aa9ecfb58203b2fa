// Stand-in for the BigPicture event service, which can't be had here: POST /v1/events/{name} takes the
// JSON array of envelopes the app sends for events of that name and keeps them for the run, so that a
// test reads back what was sent.
package stubs.ott

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import stubs.ott.OttServer.Response

private val bigPictureEnvelopes = mutableMapOf<String, MutableList<JsonObject>>()

internal fun OttServer.analyticsRoutes() {
    route("POST", "/v1/events/([^/]+)") { request ->
        val name = request.match.groupValues[1]
        val envelopes = JsonParser.parseString(request.body).takeIf { it.isJsonArray }?.asJsonArray
            ?.map { it.takeIf { it.isJsonObject }?.asJsonObject ?: return@route Response(400, error("An envelope is no object")) }
            ?: return@route Response(400, error("Expected an array of envelopes"))
        envelopes.forEach { envelope ->
            val event = envelope.getAsJsonObject("event")
            if (envelope["uuid"] == null || envelope["global"] == null || event?.get("name")?.asString != name) {
                return@route Response(400, error("Not an envelope of a $name event: $envelope"))
            }
        }
        bigPictureEnvelopes.getOrPut(name) { mutableListOf() } += envelopes
        Response(202)
    }
}

internal fun resetAnalytics() = bigPictureEnvelopes.clear()

/** The envelopes posted for events named [name] since the last reset, in the order they came. */
fun OttServer.bigPictureEnvelopes(name: String): List<JsonObject> =
    synchronized(this) { bigPictureEnvelopes[name].orEmpty().toList() }
