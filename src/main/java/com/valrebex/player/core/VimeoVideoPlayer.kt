package com.valrebex.player.core

import android.content.Context
import android.net.Uri
import android.view.SurfaceView
import android.view.ViewGroup
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.Tracks
import com.google.android.exoplayer2.text.CueGroup
import com.google.android.exoplayer2.trackselection.TrackSelectionOverride
import com.google.android.exoplayer2.ui.CaptionStyleCompat
import com.google.android.exoplayer2.ui.SubtitleView
import com.google.android.exoplayer2.util.MimeTypes
import java.util.concurrent.CopyOnWriteArraySet
import tv.vhx.ui.live.LivePlayerAdapter

/**
 * The app's video player, on ExoPlayer: plays a stream with the text tracks read beside it, draws
 * into the container it is given and tells its listeners what happens. Used on the main thread.
 */
class VimeoVideoPlayer(val context: Context) : LivePlayerAdapter {

    private var exoPlayer: ExoPlayer? = null
    private val listeners = CopyOnWriteArraySet<VimeoVideoPlayerListener>()
    private val adListeners = CopyOnWriteArraySet<VimeoVideoPlayerAdListener>()
    private val captionsSettingsHelper = CaptionsSettingsHelper(this)
    private var captionStyle = CaptionStyleCompat.DEFAULT
    private var container: ViewGroup? = null
    private var surfaceView: SurfaceView? = null
    private var subtitleView: SubtitleView? = null
    private var loaded = false
    private var captionsChosen = false

    private val exoListener = object : Player.Listener {
        override fun onPlaybackStateChanged(playbackState: Int) {
            when (playbackState) {
                Player.STATE_READY -> if (!loaded) {
                    loaded = true
                    listeners.forEach { it.onVideoLoaded() }
                }
                Player.STATE_ENDED -> listeners.forEach { it.onVideoPlayerFinished() }
            }
        }

        override fun onIsPlayingChanged(isPlaying: Boolean) = listeners.forEach { it.onIsPlayingChanged(isPlaying) }

        override fun onPlayerError(error: PlaybackException) = listeners.forEach { it.onVideoPlayerError(error) }

        // A video's text tracks, once they show, may hold one in the system caption language; a
        // track picked later is left as it is.
        override fun onTracksChanged(tracks: Tracks) {
            if (captionsChosen || tracks.groups.none { it.type == C.TRACK_TYPE_TEXT }) return
            captionsChosen = true
            captionsSettingsHelper.refresh()
        }

        override fun onCues(cueGroup: CueGroup) {
            subtitleView?.setCues(cueGroup.cues)
        }
    }

    /** While true (the default) the system caption settings choose no text track. */
    var ignoreSystemCaptionsSettings: Boolean
        get() = captionsSettingsHelper.ignoreSystemCaptionsSettings
        set(value) {
            captionsSettingsHelper.ignoreSystemCaptionsSettings = value
            captionsSettingsHelper.refresh()
        }

    val isPlaying: Boolean
        get() = exoPlayer?.isPlaying == true

    /** True once the video played to its end. */
    val hasEnded: Boolean
        get() = exoPlayer?.playbackState == Player.STATE_ENDED

    /** The playback position, in milliseconds. */
    val currentPosition: Long
        get() = exoPlayer?.currentPosition ?: 0

    /** The video's length in milliseconds, 0 while unknown. */
    val duration: Long
        get() = exoPlayer?.duration?.takeIf { it != C.TIME_UNSET } ?: 0

    /** The text tracks of the video; null before the first load. */
    val textTracks: List<TextTrack>?
        get() = exoPlayer?.let { player ->
            textGroups(player).flatMap { group ->
                (0 until group.length).map { group.getTrackFormat(it).let { format -> TextTrack(format.trackId, format.language ?: format.label) } }
            }
        }

    /** The id of the text track shown, or null for none; setting an id no track has shows none. */
    var selectedTextTrackId: String?
        get() = exoPlayer?.let { player ->
            val parameters = player.trackSelectionParameters
            when {
                C.TRACK_TYPE_TEXT in parameters.disabledTrackTypes -> null
                else -> parameters.overrides.values.firstOrNull { it.type == C.TRACK_TYPE_TEXT }
                    ?.let { it.mediaTrackGroup.getFormat(it.trackIndices.first()).trackId }
                    ?: textGroups(player).firstNotNullOfOrNull { group ->
                        (0 until group.length).firstOrNull(group::isTrackSelected)?.let { group.getTrackFormat(it).trackId }
                    }
            }
        }
        set(value) {
            val player = exoPlayer ?: return
            val override = value?.let { id ->
                textGroups(player).firstNotNullOfOrNull { group ->
                    (0 until group.length).firstOrNull { group.getTrackFormat(it).trackId == id }
                        ?.let { TrackSelectionOverride(group.mediaTrackGroup, it) }
                }
            }
            player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
                .clearOverridesOfType(C.TRACK_TYPE_TEXT)
                .apply { override?.let(::setOverrideForType) }
                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, override == null)
                .build()
        }

    /**
     * Loads the stream at [url] with the text tracks read beside it ([TextTrack.url]) and starts
     * at [startPositionMs]; plays once ready when [autoplay].
     */
    fun load(url: String, textTracks: List<TextTrack> = emptyList(), startPositionMs: Long = 0, autoplay: Boolean = true) {
        val player = exoPlayer ?: createPlayer()
        loaded = false
        captionsChosen = false
        val subtitles = textTracks.mapNotNull { track ->
            track.url?.let {
                MediaItem.SubtitleConfiguration.Builder(Uri.parse(it))
                    .setId(track.id)
                    .setLanguage(track.languageOrLabel)
                    .setMimeType(MimeTypes.TEXT_VTT)
                    .build()
            }
        }
        player.setMediaItem(MediaItem.Builder().setUri(url).setSubtitleConfigurations(subtitles).build(), startPositionMs)
        player.playWhenReady = autoplay
        player.prepare()
        listeners.forEach { it.onVideoLoading() }
    }

    fun play() {
        exoPlayer?.play()
    }

    fun pause() {
        exoPlayer?.pause()
    }

    fun seekTo(positionMs: Long) {
        exoPlayer?.seekTo(positionMs)
    }

    fun setCaptionStyle(style: CaptionStyleCompat) {
        captionStyle = style
        subtitleView?.setStyle(style)
    }

    /** Draws the video and its captions in [container], or nowhere when null. */
    fun setVideoContainer(container: ViewGroup?) {
        this.container?.run {
            removeView(surfaceView)
            removeView(subtitleView)
        }
        exoPlayer?.clearVideoSurfaceView(surfaceView)
        surfaceView = null
        subtitleView = null
        this.container = container
        container ?: return
        surfaceView = SurfaceView(container.context).also { container.addView(it, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT) }
        subtitleView = SubtitleView(container.context).also {
            it.setStyle(captionStyle)
            container.addView(it, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
        exoPlayer?.setVideoSurfaceView(surfaceView)
    }

    fun addVideoPlayerListener(listener: VimeoVideoPlayerListener) {
        listeners += listener
    }

    fun removeVideoPlayerListener(listener: VimeoVideoPlayerListener) {
        listeners -= listener
    }

    fun addVideoPlayerAdListener(listener: VimeoVideoPlayerAdListener) {
        adListeners += listener
    }

    fun removeVideoPlayerAdListener(listener: VimeoVideoPlayerAdListener) {
        adListeners -= listener
    }

    /** Stops the video and forgets it; the player stays ready for the next one. */
    fun removeVideoPlayer() {
        exoPlayer?.run {
            stop()
            clearMediaItems()
        }
        loaded = false
    }

    /** Frees the player's decoders and buffers; the next [load] makes a new one. */
    fun releasePlayer() {
        val player = exoPlayer ?: return
        exoPlayer = null
        loaded = false
        captionsSettingsHelper.detachObserver()
        player.removeListener(exoListener)
        player.release()
    }

    private fun createPlayer(): ExoPlayer = ExoPlayer.Builder(context).build().also { player ->
        exoPlayer = player
        player.addListener(exoListener)
        surfaceView?.let(player::setVideoSurfaceView)
        captionsSettingsHelper.attachObserver()
    }

    private fun textGroups(player: ExoPlayer) = player.currentTracks.groups.filter { it.type == C.TRACK_TYPE_TEXT }

    private val Format.trackId: String?
        get() = id ?: language

    /** The stream playing is live. */
    override fun isLive(): Boolean = exoPlayer?.isCurrentMediaItemLive == true

    /** The live stream can be played back from earlier than its edge (DVR). */
    override fun isLiveDvr(): Boolean = isLive() && exoPlayer?.isCurrentMediaItemSeekable == true

    /** How far [position] (the playback position when null) is behind the live stream's default position, in ms. */
    override fun getBehindDefaultPositionTimeMs(position: Long?): Long? {
        val player = exoPlayer?.takeIf { isLive() } ?: return null
        val edge = player.currentTimeline.getWindow(player.currentMediaItemIndex, Timeline.Window()).defaultPositionMs
        return if (edge == C.TIME_UNSET) null else edge - (position ?: player.currentPosition)
    }
}
