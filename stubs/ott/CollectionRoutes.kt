// Part of the OTT API server stand-in (OttServer): a collection's items (a series' seasons, a
// season's episodes, a playlist's videos, extra files and live events), a page at a time in the
// order asked for (default: as listed; alphabetical; release date, newest first), and the search by a
// piece of metadata (a genre, a cast member…) across the catalogue or within one collection.
package stubs.ott

import com.google.gson.JsonElement
import com.google.gson.JsonObject

internal fun OttServer.collectionRoutes() {
    route("GET", "/collections/(\\d+)/items") { request ->
        val collection = collection(request.id()) ?: return@route notFound()
        val entries = collection.getAsJsonArray("items").mapNotNull { entry(it.asJsonObject) }
        val sorted = when (request.query["sort"]) {
            "alphabetical" -> entries.sortedBy { it.item.string("title").orEmpty().lowercase() }
            "release_date" -> entries.sortedByDescending { it.item.string("released_at").orEmpty() }
            else -> entries
        }
        val perPage = request.query["per_page"]?.toIntOrNull()?.coerceIn(1, 100) ?: 20
        val page = request.query["page"]?.toIntOrNull()?.coerceAtLeast(1) ?: 1
        OttServer.Response(200, page(sorted.drop((page - 1) * perPage).take(perPage).map { it.json }).apply {
            addProperty("total", sorted.size)
        })
    }
    route("GET", "/search/metadata") { request ->
        val type = request.query["type"] ?: return@route OttServer.Response(400, error("type is required"))
        val value = request.query["value"] ?: return@route OttServer.Response(400, error("value is required"))
        val candidates = request.query["collection_id"]?.toLongOrNull()?.let { id ->
            val collection = collection(id) ?: return@route notFound()
            collection.getAsJsonArray("items").mapNotNull { entry(it.asJsonObject) }
        } ?: (listOf("videos" to "video", "collections" to "collection")).flatMap { (kind, type) ->
            catalogue.getAsJsonArray(kind).map { Entry(type, it.asJsonObject) }
        }
        val found = candidates.filter { candidate ->
            candidate.item.getAsJsonArray("metadata")?.any {
                it.asJsonObject.string("type") == type && it.asJsonObject.string("value").equals(value, ignoreCase = true)
            } == true
        }
        OttServer.Response(200, page(found.map { it.json }))
    }
}

/** An item of a list, with its type ("video", "collection", "live_event", "extra_file"). */
private class Entry(val type: String, val item: JsonObject) {
    val json: JsonElement
        get() = JsonObject().apply {
            addProperty("type", type)
            add("item", item.deepCopy().apply { remove("items") })
        }
}

/** The catalogue item a list entry ({"type", "id"}) names; null when there is none. */
private fun OttServer.entry(reference: JsonObject): Entry? {
    val type = reference.string("type") ?: return null
    val kind = mapOf("video" to "videos", "collection" to "collections", "live_event" to "live_events", "extra_file" to "extra_files", "product" to "products")[type]
        ?: return null
    if (!catalogue.has(kind)) return null
    return find(kind, reference["id"].asLong)?.let { Entry(type, it) }
}

private fun JsonObject.string(key: String): String? = get(key)?.takeIf { !it.isJsonNull }?.asString
