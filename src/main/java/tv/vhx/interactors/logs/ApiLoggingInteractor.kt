package tv.vhx.interactors.logs

import tv.vhx.api.client.local.VimeoOTTLocalStorage
import tv.vhx.api.models.video.Video
import tv.vhx.controllers.access.AccessController
import tv.vhx.ui.item.ItemContext

/**
 * Interactor used to determine if log should be submitted at all.
 */
object ApiLoggingInteractor {

    /**
     * Checks if the response status code should be logged as an error.
     *
     * @param encodedPath Request url encoded path.
     * @param statusCode Response status code.
     * @return A boolean indicating if the log should be accepted.
     */
    fun isHttpError(encodedPath: String, statusCode: Int): Boolean {
        // Only the listed codes get special rules; every other status outside 200..399 counts as
        // an error.
        return when (statusCode) {
            400 -> !encodedPath.contains("oauth")
            // A 401 is only an error on the token endpoint itself, since other paths may just hit
            // an expired session.
            401 -> encodedPath == "/oauth/token"
            /* a delivery the stored video can't be watched from is expected */
            403 -> !encodedPath.contains("/delivery") || canWatchVideo(encodedPath)
            // A 404 from these two lookups means no match, not a failure.
            404 -> !setOf("/customers/subscription", "/customers/find_by_email").contains(encodedPath)
            405 -> encodedPath != "/login"
            503 -> false
            else -> 200 > statusCode || statusCode >= 400
        }
    }

    /**
     * Checks if the video in [encodedPath] can be watched.
     *
     * @param encodedPath Request url encoded path.
     * @return True if the stored video can be watched, false otherwise.
     */
    private fun canWatchVideo(encodedPath: String): Boolean {
        // Any failure while reading storage or checking access counts as not watchable, so the 403
        // is logged.
        return try {
            val videoId = getVideoIdFromEncodedPath(encodedPath)
            val video: Video? = videoId?.let { VimeoOTTLocalStorage.VideoStorage(it).get().blockingGet() }
            video != null && AccessController.canWatch(ItemContext(video))
        } catch (e: Exception) {
            false
        }
    }

    private fun getVideoIdFromEncodedPath(encodedPath: String): Long? {
        // Matches "/videos/123/delivery" and yields 123; an id too large for Long gives null.
        val videoIdRegex = Regex("/videos/(\\d+)/delivery")
        val videoId = videoIdRegex.find(encodedPath)?.groupValues?.getOrNull(1)
        return videoId?.toLongOrNull()
    }
}
