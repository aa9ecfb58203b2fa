// Part of the OTT API server stand-in (OttServer): video delivery. GET /videos/{id}/delivery answers,
// for a customer entitled to the video (a free video, a free brand or an active subscription: the
// app's AccessController rule) and within the customer's concurrent-stream limit, where the player
// reads the stream and its caption tracks. Streams are counted by the device that asks (X-Device-Id);
// the media is the tiny H.264 file sample.mp4 for every video, the captions name the video. A video
// of a live event that has started streams live: silent AAC (ADTS) audio sent with no length, which
// a player reads as a stream still going.
package stubs.ott

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.util.UUID
import stubs.ott.OttServer.Response
import tv.vhx.util.Branded

private const val DEFAULT_STREAM_LIMIT = 2
private val CAPTION_LANGUAGES = listOf("en", "fr")

/** The devices that stream, by customer id. */
private val streams = mutableMapOf<Long, MutableSet<String>>()

/** The video each delivered stream token plays. */
private val mediaTokens = mutableMapOf<String, Long>()

private val sampleVideo: ByteArray by lazy { OttServer::class.java.getResourceAsStream("/sample.mp4")!!.readBytes() }

/** Ten minutes of the live stream: 32-byte ADTS frames (AAC LC, 8 kHz, mono, 1024 samples each) of silence. */
private val liveAudio: ByteArray by lazy {
    val frame = byteArrayOf(0xFF.toByte(), 0xF1.toByte(), 0x6C, 0x40, 0x04, 0x1F, 0xFC.toByte()) + ByteArray(25)
    ByteArray(frame.size * 600 * 8000 / 1024) { frame[it % frame.size] }
}

internal fun OttServer.playerRoutes() {
    route("GET", "/videos/(\\d+)/delivery") { request ->
        val video = video(request.id()) ?: return@route notFound()
        val codecs = request.query["codecs"]?.split(',') ?: return@route Response(400, error("The device's codecs are missing"))
        if (request.query["max_height"] == null) return@route Response(400, error("The device's resolution is missing"))
        val customer = customer(request)?.let { id -> customers().first { it["id"].asLong == id } }
        val subscribed = customer?.getAsJsonObject("subscription")?.get("status")?.asString == "enabled"
        val bought = customer?.list("purchases")?.any { it in (video.getAsJsonArray("product_ids") ?: JsonArray()) } == true
        if (video["is_free"]?.asBoolean != true && !Branded.isFree() && !subscribed && !bought) {
            return@route Response(403, error("Not entitled to watch this video"))
        }
        if ("avc" !in codecs) return@route Response(406, error("No rendition for the codecs $codecs"))
        if (customer != null) {
            val device = request.exchange.requestHeaders.getFirst("X-Device-Id") ?: return@route Response(400, error("The device id is missing"))
            val devices = streams.getOrPut(customer["id"].asLong) { mutableSetOf() }
            val limit = customer["stream_limit"]?.asInt ?: DEFAULT_STREAM_LIMIT
            if (device !in devices && devices.size >= limit) {
                return@route Response(429, error("Too many devices are streaming").apply {
                    add("details", JsonObject().apply { addProperty("limit", limit) })
                })
            }
            devices += device
        }
        val token = UUID.randomUUID().toString().also { mediaTokens[it] = request.id() }
        val live = video.getAsJsonObject("live_event")?.get("status")?.asString == "started"
        Response(200, JsonObject().apply {
            addProperty("url", "${url}media/$token.${if (live) "aac" else "mp4"}")
            add("text_tracks", JsonArray().apply {
                CAPTION_LANGUAGES.forEach { language ->
                    add(JsonObject().apply {
                        addProperty("id", language)
                        addProperty("language", language)
                        addProperty("url", "${url}media/$token.$language.vtt")
                    })
                }
            })
        })
    }
    route("GET", "/media/([\\w-]+)\\.mp4") { request ->
        if (request.match.groupValues[1] in mediaTokens) Response(200, bytes = sampleVideo, contentType = "video/mp4") else notFound()
    }
    route("GET", "/media/([\\w-]+)\\.aac") { request ->
        if (request.match.groupValues[1] in mediaTokens) Response(200, bytes = liveAudio, contentType = "audio/aac", streamed = true) else notFound()
    }
    route("GET", "/media/([\\w-]+)\\.(\\w+)\\.vtt") { request ->
        val video = mediaTokens[request.match.groupValues[1]]?.let(::video) ?: return@route notFound()
        val language = request.match.groupValues[2].takeIf { it in CAPTION_LANGUAGES } ?: return@route notFound()
        val captions = "WEBVTT\n\n00:00.000 --> 00:02.000\n[$language] ${video["title"].asString}\n"
        Response(200, bytes = captions.toByteArray(), contentType = "text/vtt")
    }
}

internal fun resetPlayer() {
    streams.clear()
    mediaTokens.clear()
}
