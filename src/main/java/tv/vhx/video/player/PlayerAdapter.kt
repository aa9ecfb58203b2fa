package tv.vhx.video.player

import com.valrebex.player.chromecast.CastManager
import com.valrebex.player.core.VimeoVideoPlayer

/**
 * The player that plays the video now: the app's [player], or a cast device while [castManager]
 * is connected.
 */
class PlayerAdapter(private val player: VimeoVideoPlayer, private val castManager: CastManager?) {

    /** The actions the player view may offer, enabled or not in [PlayerView.State.actions]. */
    enum class Action { SkipNext, SkipPrevious }

    val isCasting: Boolean
        get() = castManager?.isConnected == true

    val isPlaying: Boolean
        get() = player.isPlaying

    /** The playback position, in milliseconds. */
    val currentPosition: Long
        get() = player.currentPosition

    fun play() = player.play()

    fun pause() = player.pause()
}
