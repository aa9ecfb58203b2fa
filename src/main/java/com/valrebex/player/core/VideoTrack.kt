package com.valrebex.player.core

/**
 * An immutable holder for the width and height of a video track.
 */
data class VideoTrack internal constructor(val width: Int, val height: Int)
