package tv.vhx.video.playback

import tv.vhx.VHXApplication

/**
 * The playback controls that media buttons reach; by default they act on the app's player and
 * skipping or stopping does nothing.
 */
interface PlayerControlInterface {
    fun isPlaying(): Boolean = VHXApplication.player.isPlaying

    fun play() = VHXApplication.player.play()

    fun pause() = VHXApplication.player.pause()

    fun skipNext() {}

    fun skipPrevious() {}

    fun stop() {}
}
