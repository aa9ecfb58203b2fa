// Part of the OTT API server stand-in (OttServer): the brand's browse page. GET /browse/featured lists
// the featured categories; GET /browse?page=&per_page= the other categories by page; GET
// /browse/{id}/items?page=&per_page= a category's entries (each {type, item}); GET /browse/notification
// the banner. Collections carry their items_count; the catalogue's "browse" entry adds the featured
// cards' preview ids and images (paths on this server). A preview video (a trailer) is delivered
// without codec checks: GET /videos/{id}/preview names /previews/{id}.mp4, the tiny sample.mp4.
package stubs.ott

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.util.Base64
import stubs.ott.OttServer.Response

private val previewVideo: ByteArray by lazy { OttServer::class.java.getResourceAsStream("/sample.mp4")!!.readBytes() }

/** A 1×1 grey PNG for every image the catalogue names. */
private val image: ByteArray = Base64.getDecoder().decode(
    "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkaGj4DwAEhgJ/0O3KcwAAAABJRU5ErkJggg=="
)

private val kinds = mapOf(
    "video" to "videos", "collection" to "collections", "live_event" to "live_events",
    "product" to "products", "extra_file" to "extra_files"
)

internal fun OttServer.browseRoutes() {
    route("GET", "/browse/featured") { _ ->
        Response(200, page(categories().filter { it.isFeatured() }.map(::summary)))
    }
    route("GET", "/browse") { request ->
        paged(request, categories().filterNot { it.isFeatured() }.map(::summary))
    }
    route("GET", "/browse/(\\d+)/items") { request ->
        val category = collection(request.id()) ?: return@route notFound()
        paged(request, category.getAsJsonArray("items").mapNotNull { entry ->
            val type = entry.asJsonObject["type"].asString
            find(kinds[type] ?: return@mapNotNull null, entry.asJsonObject["id"].asLong)?.let { item ->
                JsonObject().apply { addProperty("type", type); add("item", summary(item)) }
            }
        })
    }
    route("GET", "/browse/notification") { _ ->
        catalogue.getAsJsonObject("browse")?.getAsJsonObject("notification")?.let { Response(200, it) } ?: notFound()
    }
    route("GET", "/videos/(\\d+)/preview") { request ->
        val video = video(request.id()) ?: return@route notFound()
        if (video["is_trailer"]?.asBoolean != true) return@route Response(403, error("Only trailers have a preview"))
        Response(200, JsonObject().apply { addProperty("url", "${url}previews/${request.id()}.mp4") })
    }
    route("GET", "/previews/(\\d+)\\.mp4") { request ->
        if (video(request.id()) == null) notFound() else Response(200, bytes = previewVideo, contentType = "video/mp4")
    }
    route("GET", "/images/[\\w.-]+") { _ -> Response(200, bytes = image, contentType = "image/png") }
}

private fun OttServer.categories() = catalogue.getAsJsonArray("collections").map { it.asJsonObject }.filter { it["type"]?.asString == "category" }

private fun JsonObject.isFeatured() = get("is_featured")?.asBoolean == true

/** [items] of the page the request asks for (page from 1), with the total. */
private fun OttServer.paged(request: OttServer.Request, items: List<JsonElement>): Response {
    val page = request.query["page"]?.toIntOrNull()?.coerceAtLeast(1) ?: 1
    val perPage = request.query["per_page"]?.toIntOrNull()?.coerceAtLeast(1) ?: 20
    return Response(200, page(items.drop((page - 1) * perPage).take(perPage)).apply { addProperty("total", items.size) })
}

/** An entry as browse sends it: a collection without its items but with their count, the browse extras, image paths as URLs. */
private fun OttServer.summary(item: JsonObject): JsonObject = item.deepCopy().apply {
    remove("items")?.let { addProperty("items_count", it.asJsonArray.size()) }
    catalogue.getAsJsonObject("browse")?.getAsJsonObject("featured_previews")?.getAsJsonObject(get("id").asString)
        ?.takeIf { item in catalogue.getAsJsonArray("collections") }
        ?.entrySet()?.forEach { (key, value) -> add(key, value.deepCopy()) }
    getAsJsonObject("thumbnails")?.let { thumbnails ->
        thumbnails.entrySet().toList().forEach { (key, value) ->
            if (value.asString.startsWith("/")) thumbnails.addProperty(key, url.trimEnd('/') + value.asString)
        }
    }
}
