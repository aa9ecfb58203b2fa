package com.valrebex.player.chromecast

/**
 * What the cast manager tells about cast sessions and the video played on a cast device.
 */
interface CastManagerListener {
    fun onSessionStarting()
    fun onSessionStarted()
    fun onSessionStartFailed()
    fun onSessionEnded()
    fun onVideoLoadingSuccess()
    fun onVideoPlaybackFinished()
}

/** A [CastManagerListener] that hears nothing but what it overrides. */
interface SimpleCastManagerListener : CastManagerListener {
    override fun onSessionStarting() {}
    override fun onSessionStarted() {}
    override fun onSessionStartFailed() {}
    override fun onSessionEnded() {}
    override fun onVideoLoadingSuccess() {}
    override fun onVideoPlaybackFinished() {}
}
