// Part of the OTT API server stand-in (OttServer): the site search. GET /search finds the videos (live
// events among them) or the collections whose title or description holds the query and that match the
// chosen filter options (filter_<id>=<option ids>: any option of a filter, every filter), a slice at a
// time with the total; GET /search/filters and /search/filters/{id}/options (paged) answer the
// catalogue's search filters. An option matches the items of a category (category_id, its seasons'
// and series' videos included) or the free videos (is_free).
package stubs.ott

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject

internal fun OttServer.searchRoutes() {
    route("GET", "/search") { request ->
        val query = request.query["query"].orEmpty().trim().lowercase()
        val kinds = when (request.query["type"]) {
            "video" -> listOf("videos" to "video", "live_events" to "live_event")
            "collection" -> listOf("collections" to "collection")
            else -> return@route OttServer.Response(400, error("type is video or collection"))
        }
        val chosen = request.query.filterKeys { it.startsWith("filter_") }.map { (key, ids) ->
            val filter = searchFilters().firstOrNull { it["id"].asString == key.removePrefix("filter_") }
                ?: return@route OttServer.Response(400, error("No filter $key"))
            val optionIds = ids.split(',').toSet()
            filter.getAsJsonArray("options").map { it.asJsonObject }.filter { it["id"].asString in optionIds }
        }
        val found = kinds.flatMap { (kind, type) ->
            catalogue.getAsJsonArray(kind).map { it.asJsonObject }
                .filter { item -> query.isEmpty() || listOf("title", "description").any { item.text(it).contains(query) } }
                .filter { item -> chosen.all { options -> options.any { matches(it, type, item) } } }
                .map { item -> JsonObject().apply { addProperty("type", type); add("item", item) } }
        }
        val offset = request.query["offset"]?.toIntOrNull()?.coerceAtLeast(0) ?: 0
        val limit = request.query["limit"]?.toIntOrNull()?.coerceIn(1, 100) ?: 20
        OttServer.Response(200, page(found.drop(offset).take(limit)).apply { addProperty("total", found.size) })
    }
    route("GET", "/search/filters") {
        OttServer.Response(200, JsonObject().apply {
            add("search_filters", JsonArray().apply {
                searchFilters().forEach { filter -> add(filter.deepCopy().apply { remove("options") }) }
            })
        })
    }
    route("GET", "/search/filters/(\\d+)/options") { request ->
        val filter = searchFilters().firstOrNull { it["id"].asLong == request.id() } ?: return@route notFound()
        val options = filter.getAsJsonArray("options").toList()
        val page = request.query["page"]?.toIntOrNull()?.coerceAtLeast(1) ?: 1
        val last = (options.size + OPTIONS_PAGE_SIZE - 1) / OPTIONS_PAGE_SIZE
        OttServer.Response(200, JsonObject().apply {
            add("options", JsonArray().apply {
                options.drop((page - 1) * OPTIONS_PAGE_SIZE).take(OPTIONS_PAGE_SIZE).forEach { option ->
                    add(JsonObject().apply { add("id", option.asJsonObject["id"]); add("title", option.asJsonObject["title"]) })
                }
            })
            add("pagination", JsonObject().apply {
                addProperty("page", page)
                if (page < last) addProperty("next_page", page + 1)
            })
        })
    }
}

private fun OttServer.searchFilters(): List<JsonObject> =
    catalogue.getAsJsonArray("search_filters")?.map { it.asJsonObject }.orEmpty()

/** Whether the catalogue [item] of [type] is one [option] picks. */
private fun OttServer.matches(option: JsonObject, type: String, item: JsonObject): Boolean = when {
    option.has("category_id") -> (type to item["id"].asLong) in members(option["category_id"].asLong)
    option.has("is_free") -> item["is_free"]?.asBoolean == option["is_free"].asBoolean
    else -> false
}

/** The items a collection holds, those of the collections in it included, as (type, id). */
private fun OttServer.members(collectionId: Long): Set<Pair<String, Long>> =
    collection(collectionId)?.getAsJsonArray("items").orEmpty().flatMap { entry ->
        val type = entry.asJsonObject["type"].asString
        val id = entry.asJsonObject["id"].asLong
        if (type == "collection") members(id) + (type to id) else setOf(type to id)
    }.toSet()

private fun JsonObject.text(key: String): String =
    get(key)?.takeIf { !it.isJsonNull }?.asString.orEmpty().lowercase()

private fun JsonArray?.orEmpty(): List<JsonElement> = this?.toList() ?: emptyList()

/** Filter options come two to a page, so that a filter's options take more than one. */
private const val OPTIONS_PAGE_SIZE = 2
