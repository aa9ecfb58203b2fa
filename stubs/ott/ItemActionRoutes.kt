// Part of the OTT API server stand-in (OttServer): the item lookups and the signed-in customer's
// item actions (My List, reminders, Continue Watching removal). What a customer adds is kept in
// their catalogue entry, so OttServer.reset() forgets it.
package stubs.ott

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive

internal fun OttServer.itemActionRoutes() {
    route("GET", "/live_events/(\\d+)") { request ->
        find("live_events", request.id())?.let { OttServer.Response(200, it) } ?: notFound()
    }
    route("GET", "/products/(\\d+)") { request ->
        find("products", request.id())?.let { OttServer.Response(200, it) } ?: notFound()
    }
    route("GET", "/me/my_list/(\\d+)") { request ->
        val customer = signedIn(request) ?: return@route unauthorized()
        OttServer.Response(200, JsonObject().apply {
            addProperty("id", request.id())
            addProperty("on_my_list", JsonPrimitive(request.id()) in customer.list("my_list"))
        })
    }
    route("PUT", "/me/my_list/(\\d+)") { request ->
        val customer = signedIn(request) ?: return@route unauthorized()
        if (find("videos", request.id()) == null && find("collections", request.id()) == null && find("live_events", request.id()) == null) {
            return@route notFound()
        }
        customer.list("my_list").run { if (JsonPrimitive(request.id()) !in this) add(request.id()) }
        OttServer.Response(204)
    }
    route("DELETE", "/me/my_list/(\\d+)") { request ->
        val customer = signedIn(request) ?: return@route unauthorized()
        customer.list("my_list").remove(JsonPrimitive(request.id()))
        OttServer.Response(204)
    }
    route("PUT", "/me/reminders/(\\d+)") { request ->
        val customer = signedIn(request) ?: return@route unauthorized()
        find("live_events", request.id()) ?: return@route notFound()
        customer.list("reminders").run { if (JsonPrimitive(request.id()) !in this) add(request.id()) }
        OttServer.Response(204)
    }
    route("DELETE", "/me/continue_watching/(\\d+)") { request ->
        val customer = signedIn(request) ?: return@route unauthorized()
        if (unwatch(customer["id"].asLong, request.id())) OttServer.Response(204) else notFound()
    }
}

internal fun OttServer.signedIn(request: OttServer.Request): JsonObject? =
    customer(request)?.let { id -> customers().first { it["id"].asLong == id } }

internal fun OttServer.unauthorized() = OttServer.Response(401, error("Sign in first"))

/** The customer's list under [key], made empty on first use. */
internal fun JsonObject.list(key: String): JsonArray = getAsJsonArray(key) ?: JsonArray().also { add(key, it) }
