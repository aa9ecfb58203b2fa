// Part of the OTT API server stand-in (OttServer): what the TV app's rows and grids read: the brand's
// categories (GET /collections?type=category); a collection's items come from CollectionRoutes.kt.
package stubs.ott

internal fun OttServer.tvRoutes() {
    route("GET", "/collections") { request ->
        val type = request.query["type"]
        OttServer.Response(200, page(catalogue.getAsJsonArray("collections").map { it.asJsonObject }
            .filter { type == null || it["type"]?.asString == type }
            .map { it.deepCopy().apply { remove("items") } }))
    }
}

