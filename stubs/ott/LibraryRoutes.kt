// Part of the OTT API server stand-in (OttServer): the signed-in customer's library: the items on
// their My List, their purchases, and a video's file to download, handed out only to a customer who
// may watch the video (a free one, or one a product they bought unlocks). Purchases are kept in the
// customer's catalogue entry, so OttServer.reset() forgets them; seed customers have none, and only
// test code grants one (grantPurchase).
package stubs.ott

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import java.util.UUID

internal fun OttServer.libraryRoutes() {
    route("GET", "/me/my_list") { request ->
        val customer = signedIn(request) ?: return@route unauthorized()
        OttServer.Response(200, page(customer.list("my_list").mapNotNull { id ->
            listOf("videos" to "video", "collections" to "collection", "live_events" to "live_event").firstNotNullOfOrNull { (kind, type) ->
                find(kind, id.asLong)?.let { item -> JsonObject().apply { addProperty("type", type); add("item", item) } }
            }
        }))
    }
    route("GET", "/me/purchases") { request ->
        val customer = signedIn(request) ?: return@route unauthorized()
        val page = request.query["page"]?.toIntOrNull()?.coerceAtLeast(1) ?: 1
        val products = customer.list("purchases").mapNotNull { find("products", it.asLong) }
        OttServer.Response(200, page(products.drop((page - 1) * PAGE_SIZE).take(PAGE_SIZE)))
    }
    route("GET", "/videos/(\\d+)/download") { request ->
        val customer = signedIn(request) ?: return@route unauthorized()
        val video = video(request.id()) ?: return@route notFound()
        val unlockedBy = video.getAsJsonArray("product_ids") ?: JsonArray()
        val mayWatch = video["is_free"]?.asBoolean == true || customer.list("purchases").any { it in unlockedBy }
        if (!mayWatch) return@route OttServer.Response(403, error("Buy the video first"))
        val token = UUID.randomUUID().toString()
        customer.files().addProperty(token, request.id())
        OttServer.Response(200, JsonObject().apply { addProperty("url", "${url}files/$token") })
    }
    route("GET", "/files/([\\w-]+)") { request ->
        val token = request.match.groupValues[1]
        val videoId = customers().firstNotNullOfOrNull { it.files()[token]?.asLong } ?: return@route notFound()
        val size = video(videoId)!!.getAsJsonObject("duration")["seconds"].asInt * BYTES_PER_SECOND
        OttServer.Response(200, bytes = ByteArray(size) { (it % 251).toByte() }, contentType = "application/octet-stream")
    }
}

/** Test code only: [email]'s customer buys the product (a TVOD title or a subscription plan). */
fun OttServer.grantPurchase(email: String, productId: Long) = synchronized(this) {
    customers().first { it["email"].asString == email }.list("purchases").run {
        if (JsonPrimitive(productId) !in this) add(productId)
    }
}

/** The file URLs handed to the customer: token to video id. */
private fun JsonObject.files(): JsonObject = getAsJsonObject("files") ?: JsonObject().also { add("files", it) }

private const val PAGE_SIZE = 20

/** The stand-in file's size: a video's file grows with its length. */
private const val BYTES_PER_SECOND = 64
