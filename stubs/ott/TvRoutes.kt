// Part of the OTT API server stand-in (OttServer): what the TV app's rows and grids read: the brand's
// categories (GET /collections?type=category) and a page of a collection's items
// (GET /collections/{id}/items?page=N, 20 a page), each as {"type", "item"} from the seed catalogue.
package stubs.ott

import com.google.gson.JsonObject

internal fun OttServer.tvRoutes() {
    route("GET", "/collections") { request ->
        val type = request.query["type"]
        OttServer.Response(200, page(catalogue.getAsJsonArray("collections").map { it.asJsonObject }
            .filter { type == null || it["type"]?.asString == type }
            .map { it.deepCopy().apply { remove("items") } }))
    }
    route("GET", "/collections/(\\d+)/items") { request ->
        val collection = collection(request.id()) ?: return@route notFound()
        val page = request.query["page"]?.toIntOrNull()?.coerceAtLeast(1) ?: 1
        val entries = collection.getAsJsonArray("items")?.map { it.asJsonObject }.orEmpty().mapNotNull { entry ->
            val type = entry["type"].asString
            find(if (type == "collection") "collections" else "${type}s", entry["id"].asLong)?.let { item ->
                JsonObject().apply {
                    addProperty("type", type)
                    add("item", item.deepCopy().apply { remove("items") })
                }
            }
        }
        OttServer.Response(200, page(entries.drop((page - 1) * TV_PAGE_SIZE).take(TV_PAGE_SIZE)))
    }
}

private const val TV_PAGE_SIZE = 20
