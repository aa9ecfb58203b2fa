package io.swagger.client.apis

import com.google.gson.Gson
import io.swagger.client.infrastructure.ClientException
import io.swagger.client.infrastructure.ServerException
import io.swagger.client.models.Envelope
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The BigPicture events API at [basePath], called through the client [client] builds.
 */
class BigPictureApi(
    private val basePath: String = DEFAULT_BASE_PATH,
    client: OkHttpClient.Builder
) {

    private val client = client.build()

    /**
     * Posts [events], all named [name], as a JSON array to `{basePath}/v1/events/{name}` with the
     * `Origin` header [origin]. Throws [ClientException] on a 4xx answer, [ServerException] on any
     * other unsuccessful one; an IOException (e.g. no network) is thrown as it is.
     */
    fun sendEvent(events: Array<Envelope>, origin: String, name: String) {
        val url = basePath.toHttpUrl().newBuilder()
            .addPathSegments("v1/events")
            .addPathSegment(name)
            .build()
        val request = Request.Builder()
            .url(url)
            .header("Accept", "application/json")
            .header("Origin", origin)
            .post(gson.toJson(events).toRequestBody(JSON.toMediaType()))
            .build()
        client.newCall(request).execute().use { response ->
            val message = "${response.code} ${response.message}".trim()
            when {
                response.isSuccessful -> Unit
                response.code in 400..499 -> throw ClientException(message, response.code)
                else -> throw ServerException(message, response.code)
            }
        }
    }

    companion object {
        const val DEFAULT_BASE_PATH = "https://bigpicture.example"
        private const val JSON = "application/json; charset=utf-8"
        private val gson = Gson()
    }
}
