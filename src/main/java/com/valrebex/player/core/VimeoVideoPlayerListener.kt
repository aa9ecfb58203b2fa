package com.valrebex.player.core

/**
 * What the player tells about the video it plays.
 */
interface VimeoVideoPlayerListener {
    /** A video started loading. */
    fun onVideoLoading()

    /** The video is loaded and ready to play. */
    fun onVideoLoaded()

    fun onIsPlayingChanged(isPlaying: Boolean)

    /** The video played to its end. */
    fun onVideoPlayerFinished()

    /** The video can't be played. */
    fun onVideoPlayerError(error: Exception)
}

/** A [VimeoVideoPlayerListener] that hears nothing but what it overrides. */
interface SimpleVimeoVideoPlayerListener : VimeoVideoPlayerListener {
    override fun onVideoLoading() {}
    override fun onVideoLoaded() {}
    override fun onIsPlayingChanged(isPlaying: Boolean) {}
    override fun onVideoPlayerFinished() {}
    override fun onVideoPlayerError(error: Exception) {}
}

/**
 * What the player tells about the ads it plays. This build has no ad server, so no ad is ever
 * played and these are never called.
 */
interface VimeoVideoPlayerAdListener {
    fun onAdTapped() {}
}
