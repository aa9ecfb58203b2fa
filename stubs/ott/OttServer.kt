// Stand-in for the OTT API server, which can't be had here: a small HTTP server on 127.0.0.1 that the
// start and the tests run in-process. It answers from the seed catalogue (ott-catalogue.json) and keeps
// what the app sends for the run.
package stubs.ott

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.Executors

class OttServer private constructor() {

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val gson = Gson()
    private val routes = mutableListOf<Route>()

    /** The base URL the app is pointed at. */
    val url: String = "http://127.0.0.1:${server.address.port}/"

    internal lateinit var catalogue: JsonObject
    private val tokens = mutableMapOf<String, Long>()
    private val progress = mutableMapOf<Long, MutableMap<Long, Progress>>()
    private var clock = 0L

    private class Progress(val seconds: Long, val duration: Long, val at: Long) {
        val finished get() = seconds >= duration * 9 / 10
    }

    class Request(val exchange: HttpExchange, val match: MatchResult, val body: String) {
        val query: Map<String, String> = params(exchange.requestURI.rawQuery)
        val form: Map<String, String> by lazy { params(body) }
        fun id(group: Int = 1) = match.groupValues[group].toLong()
    }

    /** An answer: JSON [body], or [bytes] of [contentType]; [streamed] bytes are sent without their length. */
    class Response(val status: Int, val body: JsonElement? = null, val bytes: ByteArray? = null, val contentType: String = "application/json", val streamed: Boolean = false)

    private class Route(val method: String, val path: Regex, val handler: (Request) -> Response)

    init {
        reset()
        routes()
        server.createContext("/") { exchange -> handle(exchange) }
        server.executor = Executors.newCachedThreadPool { Thread(it, "ott-server").apply { isDaemon = true } }
        server.start()
    }

    /** Forgets what the app sent and reloads the seed catalogue. */
    @Synchronized
    fun reset() {
        catalogue = javaClass.getResourceAsStream("/ott-catalogue.json")!!.reader().use { JsonParser.parseReader(it).asJsonObject }
        tokens.clear()
        progress.clear()
        resetAnalytics()
        resetPlayer()
    }

    /** Adds a route; other parts of the stand-in add theirs the same way. */
    fun route(method: String, path: String, handler: (Request) -> Response) {
        routes += Route(method, Regex(path), handler)
    }

    private fun routes() {
        route("POST", "/oauth/token") { request ->
            val token = signIn(request.form["username"].orEmpty(), request.form["password"].orEmpty())
                ?: return@route Response(401, error("Invalid e-mail or password"))
            Response(200, JsonObject().apply {
                addProperty("access_token", token)
                addProperty("token_type", "bearer")
            })
        }
        route("GET", "/videos/(\\d+)") { request ->
            video(request.id())?.let { Response(200, it) } ?: notFound()
        }
        route("GET", "/collections/(\\d+)") { request ->
            collection(request.id())?.let { Response(200, it.deepCopy().apply { remove("items") }) } ?: notFound()
        }
        route("GET", "/collections/(\\d+)/resume") { request ->
            val customer = customer(request) ?: return@route Response(401, error("Sign in first"))
            collection(request.id()) ?: return@route notFound()
            resume(customer, request.id())?.let { Response(200, page(listOf(it))) } ?: notFound()
        }
        analyticsRoutes()
        itemActionRoutes()
        playerRoutes()
        accountRoutes()
        liveRoutes()
        libraryRoutes()
        searchRoutes()
        collectionRoutes()
        browseRoutes()
        tvRoutes()
    }

    /** The token for a seed customer whose password matches, else null. */
    @Synchronized
    fun signIn(email: String, password: String): String? {
        val customer = customers().firstOrNull {
            it.string("email").equals(email, ignoreCase = true) && it.string("password") == password
        } ?: return null
        return UUID.randomUUID().toString().also { tokens[it] = customer["id"].asLong }
    }

    /** Records that [email] watched [videoId] up to [seconds], as the player reports it. */
    @Synchronized
    fun watch(email: String, videoId: Long, seconds: Long) {
        val customerId = customers().first { it.string("email") == email }["id"].asLong
        val duration = video(videoId)!!.getAsJsonObject("duration")["seconds"].asLong
        progress.getOrPut(customerId) { mutableMapOf() }[videoId] = Progress(seconds, duration, ++clock)
    }

    /** Forgets that [customerId] watched [videoId]; false when there was nothing to forget. */
    @Synchronized
    fun unwatch(customerId: Long, videoId: Long): Boolean = progress[customerId]?.remove(videoId) != null

    /** The video to resume in a collection: the last one watched, or the next after it once finished. */
    private fun resume(customerId: Long, collectionId: Long): JsonObject? {
        val videos = videoIds(collectionId)
        val watched = progress[customerId].orEmpty().filterKeys { it in videos }.maxByOrNull { it.value.at } ?: return null
        val id = if (watched.value.finished) videos.getOrNull(videos.indexOf(watched.key) + 1) else watched.key
        return id?.let(::video)
    }

    /** The videos of a collection in order, those of its seasons included. */
    fun videoIds(collectionId: Long): List<Long> = collection(collectionId)?.getAsJsonArray("items").orEmpty().flatMap {
        val item = it.asJsonObject
        if (item.string("type") == "video") listOf(item["id"].asLong) else videoIds(item["id"].asLong)
    }

    @Synchronized
    fun customer(request: Request): Long? =
        request.exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.let { tokens[it] }

    fun customers() = catalogue.getAsJsonArray("customers").map { it.asJsonObject }

    fun video(id: Long) = find("videos", id)

    fun collection(id: Long) = find("collections", id)

    fun find(kind: String, id: Long): JsonObject? =
        catalogue.getAsJsonArray(kind).map { it.asJsonObject }.firstOrNull { it["id"].asLong == id }

    fun page(items: List<JsonElement>) = JsonObject().apply {
        add("items", JsonArray().apply { items.forEach(::add) })
        addProperty("total", items.size)
    }

    fun notFound() = Response(404, error("Not found"))

    fun error(message: String) = JsonObject().apply { addProperty("message", message) }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.removeSuffix("/")
        val body = exchange.requestBody.reader().readText()
        val response = try {
            synchronized(this) {
                routes.firstNotNullOfOrNull { route ->
                    route.path.matchEntire(path)?.takeIf { route.method == exchange.requestMethod }?.let { match ->
                        route.handler(Request(exchange, match, body))
                    }
                }
            } ?: Response(404, error("No route for ${exchange.requestMethod} $path"))
        } catch (e: Exception) {
            Response(500, error(e.toString()))
        }
        val bytes = response.bytes ?: response.body?.let(gson::toJson)?.toByteArray() ?: ByteArray(0)
        exchange.responseHeaders.add("Content-Type", response.contentType)
        exchange.sendResponseHeaders(response.status, if (response.streamed) 0 else if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    companion object {
        /** The one server of this run, started on first use. */
        val shared: OttServer by lazy { OttServer() }

        private fun params(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { '=' in it }.associate {
            val (key, value) = it.split('=', limit = 2)
            URLDecoder.decode(key, "UTF-8") to URLDecoder.decode(value, "UTF-8")
        }

        private fun JsonObject.string(key: String): String? = get(key)?.takeIf { !it.isJsonNull }?.asString

        private fun JsonArray?.orEmpty(): List<JsonElement> = this?.toList() ?: emptyList()
    }
}
