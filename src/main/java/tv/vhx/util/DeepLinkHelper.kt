package tv.vhx.util

/**
 * What a deep link asks the app to open.
 */
object DeepLinkHelper {

    /**
     * [isOpenOnly] opens the item without starting playback; [resumeTime] is where playback
     * starts, in seconds.
     */
    data class DeepLinkParameters(
        val isOpenOnly: Boolean = false,
        val resumeTime: Long? = null,
        val collectionId: Long? = null,
        val videoId: Long? = null,
        val liveEventId: Long? = null
    )
}
