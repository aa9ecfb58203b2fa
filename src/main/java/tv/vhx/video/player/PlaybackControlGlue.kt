package tv.vhx.video.player

import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.mediarouter.app.MediaRouteButton
import com.valrebex.player.chromecast.CastManager
import com.valrebex.player.core.CodecHelper
import com.valrebex.player.core.SimpleVimeoVideoPlayerListener
import com.valrebex.player.core.VimeoVideoPlayer
import com.valrebex.player.core.VimeoVideoPlayerAdListener
import com.valrebex.player.core.VimeoVideoPlayerListener
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import tv.vhx.VHXApplication
import tv.vhx.util.DeepLinkHelper
import tv.vhx.video.playback.VHXPlayerService
import tv.vhx.video.player.PlayerView.PlaybackState

/**
 * Joins the app's [player] to a player screen: loads a video through its delivery, keeps the
 * [playerViewState] the screen draws and the [playbackFailureReason], turns the controls into
 * player calls or [Action]s for the screen ([setActionCallback]). The screen adds
 * [playerEventListener] and [playerAdEventListener] to the player.
 */
class PlaybackControlGlue(
    private val player: VimeoVideoPlayer = VHXApplication.player,
    private val castManager: CastManager? = VHXApplication.castManager
) {

    /** What the screen is asked to do. */
    sealed class Action {
        object Subtitle : Action()
        object FullScreen : Action()
        object AdTapped : Action()
        object SkipNext : Action()
        object SkipPrevious : Action()
        object StartPlayback : Action()
        object PlaybackSettings : Action()
        object SideBar : Action()

        /** Play the video again from [initialTimeCode] ms. */
        class RestartPlayback(val initialTimeCode: Long) : Action()
    }

    val playerAdapter = PlayerAdapter(player, castManager)

    private val state = MutableStateFlow(PlayerView.State())
    val playerViewState: StateFlow<PlayerView.State> = state.asStateFlow()

    private val failureReason = MutableStateFlow<VHXPlayerService.Reason?>(null)

    /** Why the video last asked for can't be played; null while it can. */
    val playbackFailureReason: StateFlow<VHXPlayerService.Reason?> = failureReason.asStateFlow()

    /** The deep link the next [loadVideo] opens: open only (no autoplay), and where to start (seconds). */
    var deepLinkParameters: DeepLinkHelper.DeepLinkParameters? = null

    var isSeeking = false
        private set

    var isInPictureInPictureMode = false
        private set

    private var actionCallback: ((Action) -> Unit)? = null
    private var delivery: Disposable? = null
    private var loaded = false
    private var started = false
    private val handler = Handler(Looper.getMainLooper())
    private val positionTicker = object : Runnable {
        override fun run() {
            updateState { copy(positionMs = player.currentPosition, durationMs = player.duration, liveBadge = player.getLiveBadge(liveBadge)) }
            if (player.isPlaying) handler.postDelayed(this, POSITION_INTERVAL_MS)
        }
    }

    val playerEventListener: VimeoVideoPlayerListener = object : SimpleVimeoVideoPlayerListener {
        override fun onVideoLoading() = refreshPlaybackState()

        override fun onVideoLoaded() {
            loaded = true
            refreshPlaybackState()
        }

        override fun onIsPlayingChanged(isPlaying: Boolean) {
            started = started || isPlaying
            refreshPlaybackState()
        }

        override fun onVideoPlayerFinished() {
            refreshPlaybackState()
            showControls()
        }

        override fun onVideoPlayerError(error: Exception) = fail(VHXPlayerService.Reason.Unknown)
    }

    @JvmName("playerEventListenerOf")
    fun getPlayerEventListener(): VimeoVideoPlayerListener = playerEventListener

    val playerAdEventListener: VimeoVideoPlayerAdListener = object : VimeoVideoPlayerAdListener {
        override fun onAdTapped() = dispatch(Action.AdTapped)
    }

    @JvmName("playerAdEventListenerOf")
    fun getPlayerAdEventListener(): VimeoVideoPlayerAdListener = playerAdEventListener

    /** What the player view's buttons do. */
    val controlsListener: PlayerView.Listener = object : PlayerView.Listener {
        override fun onPlayPausePressed() {
            val current = state.value
            when {
                current.playbackState == PlaybackState.ENDED -> dispatch(Action.StartPlayback)
                current.error != null -> dispatch(Action.RestartPlayback(player.currentPosition))
                current.playbackState == PlaybackState.PLAYING -> pause()
                else -> play()
            }
        }

        override fun onSeekStarted() {
            isSeeking = true
        }

        override fun onSeekFinished(positionMs: Long) {
            isSeeking = false
            player.seekTo(positionMs)
            updateState { copy(positionMs = positionMs, liveBadge = player.getLiveBadge(liveBadge, positionMs)) }
        }

        override fun onSkipNextPressed() = skipNext()
        override fun onSkipPreviousPressed() = skipPrevious()
        override fun onSubtitlesPressed() = dispatch(Action.Subtitle)
        override fun onSettingsPressed() = dispatch(Action.PlaybackSettings)
        override fun onFullscreenPressed() = dispatch(Action.FullScreen)
        override fun onSideBarPressed() = dispatch(Action.SideBar)
    }

    /**
     * Asks for [videoId]'s delivery and plays it from [startPositionMs] (once ready when
     * [autoplay]); a pending [deepLinkParameters] decides both instead, once.
     */
    fun loadVideo(videoId: Long, startPositionMs: Long = 0, autoplay: Boolean = true) {
        val deepLink = deepLinkParameters.also { deepLinkParameters = null }
        val start = deepLink?.resumeTime?.let { it * 1000 } ?: startPositionMs
        val play = autoplay && deepLink?.isOpenOnly != true
        delivery?.dispose()
        loaded = false
        started = false
        failureReason.value = null
        updateState { copy(playbackState = PlaybackState.LOADING, error = null, positionMs = start, durationMs = 0) }
        delivery = VHXPlayerService.delivery(videoId, CodecHelper.deliveryParams(player.context))
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { player.load(it.url, it.textTracks, start, play) },
                { fail(it as? VHXPlayerService.Reason ?: VHXPlayerService.Reason.Unknown) }
            )
    }

    /** Lets the screen set what the state holds beyond the player's own (actions, up-next, live message). */
    fun updateState(transform: PlayerView.State.() -> PlayerView.State) {
        state.value = state.value.transform()
    }

    fun play() = playerAdapter.play()

    fun pause() = playerAdapter.pause()

    fun skipNext() = dispatch(Action.SkipNext)

    fun skipPrevious() = dispatch(Action.SkipPrevious)

    fun showControls() = updateState { copy(showHUD = true) }

    fun hideControls() = updateState { copy(showHUD = false) }

    fun setActionCallback(callback: (Action) -> Unit) {
        actionCallback = callback
    }

    /** Draws the video in [container], or nowhere when null. */
    fun setupPlayerView(container: ViewGroup?) = player.setVideoContainer(container)

    /** The cast button shows while a cast session is connected; the cast stand-in never connects. */
    fun setUpMediaRouteButton(button: MediaRouteButton) {
        button.isVisible = castManager?.isConnected == true
    }

    /**
     * Listens for cast devices with the media router's discovery [flags]: this build has no cast
     * SDK, so there is nothing to discover and this does nothing.
     */
    @Suppress("UNUSED_PARAMETER")
    fun addMediaRouteCallback(flags: Int = 0) {}

    /** Stops listening for cast devices: nothing to stop here (see [addMediaRouteCallback]). */
    fun removeMediaRouteCallback() {}

    fun notifyPictureInPictureModeChanged(isInPictureInPictureMode: Boolean) {
        this.isInPictureInPictureMode = isInPictureInPictureMode
        if (isInPictureInPictureMode) hideControls()
    }

    fun notifyOrientationStateChanged(isInLandscape: Boolean) = updateState { copy(isInLandscape = isInLandscape) }

    fun notifyFullscreenStateChanged(isFullscreen: Boolean) = updateState { copy(isFullscreen = isFullscreen) }

    /** Stops the pending delivery request and forgets the screen's callback; the player plays on. */
    fun release() {
        delivery?.dispose()
        handler.removeCallbacks(positionTicker)
        actionCallback = null
    }

    private fun dispatch(action: Action) {
        actionCallback?.invoke(action)
    }

    private fun fail(reason: VHXPlayerService.Reason) {
        failureReason.value = reason
        updateState { copy(playbackState = PlaybackState.IDLE, error = reason) }
    }

    private fun refreshPlaybackState() {
        val playbackState = when {
            player.hasEnded -> PlaybackState.ENDED
            player.isPlaying -> PlaybackState.PLAYING
            !loaded -> PlaybackState.LOADING
            started -> PlaybackState.PAUSED
            else -> PlaybackState.READY
        }
        updateState { copy(playbackState = playbackState) }
        handler.removeCallbacks(positionTicker)
        positionTicker.run()
    }

    private companion object {
        const val POSITION_INTERVAL_MS = 1000L
    }
}
