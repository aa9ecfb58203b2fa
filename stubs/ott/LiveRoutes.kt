// Part of the OTT API server stand-in (OttServer): the live-engagement sign-in of a live event (the
// room of its chat, Q&A and polls, the Firebase configuration and a token for the customer) and the
// comments of a video with their thumbs-up and whether the customer wrote them (who alone deletes one). Comments are kept on
// the video's catalogue entry, so OttServer.reset() forgets them.
package stubs.ott

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import java.time.Instant
import java.util.UUID

/**
 * Answers the live-engagement sign-in for guests too, each call giving a guest a new random guest-
 * id, with a Firebase configuration pointing at this server, placeholder keys and a token that is
 * only the user id behind a fixed prefix. Comments are stored oldest first with a voters array;
 * reading gives them newest first, skips those marked deleted and turns voters into counts and the
 * caller's flags. Deleting only marks a comment, so the list never shrinks and numbering a new one
 * by its size plus one keeps ids distinct; each customer's thumbs-up counts once.
 */
internal fun OttServer.liveRoutes() {
    route("GET", "/live_events/(\\d+)/live_engagement") { request ->
        find("live_events", request.id()) ?: return@route notFound()
        val customer = customer(request)?.let { id -> customers().first { it["id"].asLong == id } }
        val room = "live_event-${request.id()}"
        val userId = customer?.get("id")?.asString ?: "guest-${UUID.randomUUID()}"
        OttServer.Response(200, JsonObject().apply {
            addProperty("uri", "${url}live_events/${request.id()}/live_engagement")
            addProperty("room_id", room)
            addProperty("room_type", "live_event")
            addProperty("room_hash", Integer.toHexString(room.hashCode()))
            add("firebase", JsonObject().apply {
                addProperty("app_name", "live-engagement")
                add("config", JsonObject().apply {
                    // The Firebase stand-in keeps one tree per database URL in the process.
                    for (key in listOf("auth_domain", "project_id", "storage_bucket", "messaging_sender_id", "ios_app_id")) addProperty(key, "")
                    addProperty("api_key", "stand-in-api-key")
                    addProperty("database_url", "${url}firebase")
                    addProperty("android_app_id", "stand-in-android-app")
                })
                addProperty("jwt", "stand-in-token.$userId")
            })
            add("user", JsonObject().apply {
                addProperty("id", userId)
                addProperty("displayName", customer?.get("name")?.asString)
            })
        })
    }
    route("GET", "/videos/(\\d+)/comments") { request ->
        val video = video(request.id()) ?: return@route notFound()
        val customer = customer(request)?.toString()
        OttServer.Response(200, page(video.list("comments").reversed().filterNot { it.asJsonObject["deleted"]?.asBoolean == true }.map { stored ->
            (stored.deepCopy() as JsonObject).apply {
                val voters = remove("voters").asJsonArray
                addProperty("thumbs_up", voters.size())
                addProperty("likes_count", voters.size())
                addProperty("user_voted", customer != null && JsonPrimitive(customer) in voters)
                addProperty("is_the_author", customer == getAsJsonObject("_embedded").getAsJsonObject("user")["id"].asString)
            }
        }))
    }
    route("POST", "/videos/(\\d+)/comments") { request ->
        val customerId = customer(request) ?: return@route OttServer.Response(401, error("Sign in first"))
        val comments = (video(request.id()) ?: return@route notFound()).list("comments")
        val content = JsonParser.parseString(request.body).asJsonObject["content"]?.asString.orEmpty()
        if (content.isBlank()) return@route OttServer.Response(422, error("A comment needs some text"))
        val customer = customers().first { it["id"].asLong == customerId }
        val now = Instant.now().toString()
        val comment = JsonObject().apply {
            addProperty("id", comments.size() + 1)
            addProperty("content", content)
            addProperty("created_at", now)
            addProperty("updated_at", now)
            addProperty("content_type", "text")
            addProperty("site_id", 1)
            addProperty("replies_count", 0)
            add("_links", JsonObject().apply {
                add("likes", JsonObject().apply { addProperty("href", "${url}videos/${request.id()}/comments/${comments.size() + 1}/thumbs_up") })
                add("replies", JsonObject().apply { addProperty("href", "") })
            })
            add("_embedded", JsonObject().apply {
                add("user", JsonObject().apply {
                    addProperty("id", customerId.toString())
                    addProperty("name", customer["name"].asString)
                })
            })
            add("voters", JsonArray())
        }
        comments.add(comment)
        OttServer.Response(201, comment.deepCopy().apply { remove("voters") })
    }
    route("PUT", "/videos/(\\d+)/comments/(\\d+)/thumbs_up") { request ->
        val customer = customer(request) ?: return@route OttServer.Response(401, error("Sign in first"))
        val comment = video(request.id())?.list("comments")?.map { it.asJsonObject }?.firstOrNull { it["id"].asLong == request.id(2) }
            ?: return@route notFound()
        comment.getAsJsonArray("voters").run { if (JsonPrimitive(customer.toString()) !in this) add(customer.toString()) }
        OttServer.Response(204)
    }
    route("DELETE", "/videos/(\\d+)/comments/(\\d+)") { request ->
        val customer = customer(request) ?: return@route OttServer.Response(401, error("Sign in first"))
        val comment = video(request.id())?.list("comments")?.map { it.asJsonObject }?.firstOrNull { it["id"].asLong == request.id(2) }
            ?: return@route notFound()
        if (comment.getAsJsonObject("_embedded").getAsJsonObject("user")["id"].asString != customer.toString()) {
            return@route OttServer.Response(403, error("Only its author deletes a comment"))
        }
        comment.addProperty("deleted", true)
        OttServer.Response(204)
    }
}

/** The entry's list under [key], made empty on first use. */
