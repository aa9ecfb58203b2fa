package tv.vhx.video.playback

import android.annotation.SuppressLint
import android.provider.Settings
import androidx.annotation.StringRes
import com.google.gson.annotations.SerializedName
import com.valrebex.player.core.TextTrack
import com.valrebex.player.ott.api.DeliveryParams
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.response.ErrorResponse

/**
 * Finds what the player plays: asks the OTT API for a video's delivery (its stream and text
 * tracks) with this device's [DeliveryParams], and names why a video can't be played ([Reason]).
 */
object VHXPlayerService {

    /** A video's stream and the text tracks read beside it. */
    class Delivery(val url: String, val textTracks: List<TextTrack>)

    private class DeliveryResponse(
        @SerializedName("url") val url: String,
        @SerializedName("text_tracks") val textTracks: List<TrackResponse>?
    )

    private class TrackResponse(
        @SerializedName("id") val id: String?,
        @SerializedName("language") val language: String?,
        @SerializedName("url") val url: String
    )

    /**
     * The delivery of [videoId] for this device ([deviceId]: the API counts the customer's streams by
     * device); fails with a [Reason].
     */
    fun delivery(videoId: Long, params: DeliveryParams, deviceId: String = deviceId()): Single<Delivery> = Single.fromCallable {
        val url = (VHXApplication.preferences.apiBaseUrl.trimEnd('/') + "/videos/$videoId/delivery").toHttpUrl().newBuilder()
            .addQueryParameter("model", params.model)
            .apply { params.maxWidth?.let { addQueryParameter("max_width", it.toString()) } }
            .addQueryParameter("max_height", params.maxHeight.toString())
            .addQueryParameter("max_fps", params.maxFps.toString())
            .addQueryParameter("codecs", params.codecs)
            .addQueryParameter("os_version", params.osVersion)
            .build()
        val request = Request.Builder().url(url).header("X-Device-Id", deviceId).build()
        VimeoOTTApiClient.httpClient.newCall(request).execute().use { response ->
            val body = response.body?.string().orEmpty()
            if (!response.isSuccessful) throw reason(response.code, body)
            val delivery = VimeoOTTApiClient.gson.fromJson(body, DeliveryResponse::class.java)
            Delivery(delivery.url, delivery.textTracks.orEmpty().map { TextTrack(it.id, it.language, it.url) })
        }
    }.onErrorResumeNext { error: Throwable -> Single.error(error as? Reason ?: Reason.Unknown) }
        .subscribeOn(Schedulers.io())

    private fun reason(code: Int, body: String): Reason {
        val error = runCatching { VimeoOTTApiClient.gson.fromJson(body, ErrorResponse::class.java) }.getOrNull() ?: ErrorResponse()
        return when (code) {
            401, 403 -> Reason.Unauthorized(error.message)
            404 -> Reason.VideoNotFound
            429 -> Reason.ConcurrentLimitExceeded(error)
            else -> Reason.Unknown
        }
    }

    /** This device's id for the app (Android's per-app device id). */
    @SuppressLint("HardwareIds")
    private fun deviceId(): String =
        Settings.Secure.getString(VHXApplication.context.contentResolver, Settings.Secure.ANDROID_ID) ?: "unknown"

    /** Why a video can't be played; [message] tells the customer. */
    sealed class Reason(@StringRes private val messageId: Int, private val detail: String? = null) : Exception() {
        override val message: String
            get() = detail ?: VHXApplication.getString(messageId)

        /** The downloaded file of the video is missing. */
        object FileNotFound : Reason(R.string.player_error_file_not_found)

        object OfflinePlaybackUnavailable : Reason(R.string.player_error_offline_unavailable)

        object VideoNotFound : Reason(R.string.player_error_video_not_found)

        object Unknown : Reason(R.string.player_error_unknown)

        object UnsupportedDrmLicense : Reason(R.string.player_error_unsupported_drm)

        /** The customer watches on as many devices as the plan allows ([ErrorResponse.details] limit). */
        class ConcurrentLimitExceeded(val errorResponse: ErrorResponse) :
            Reason(R.string.player_error_concurrent_limit, errorResponse.message)

        /** The customer may not watch the video. */
        class Unauthorized(detail: String? = null) : Reason(R.string.player_error_unauthorized, detail)
    }
}
