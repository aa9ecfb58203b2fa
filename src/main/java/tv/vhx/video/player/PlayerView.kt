/*
 * Inflates the player layout, binds its child views and redraws all of them from one immutable
 * State each time state is assigned. Clicks and seek-bar touches go to an optional Listener
 * through safe calls, so input before a listener is set is dropped. showControls and hideControls
 * change only showHUD, through the same setter, and share one delayed runnable for the fade-out.
 * The declaration order of the init blocks and view properties is what makes the lookups and the
 * first render work.
 */
package tv.vhx.video.player

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.mediarouter.app.MediaRouteButton
import tv.vhx.R
import tv.vhx.ui.live.LiveBadgeView
import tv.vhx.ui.live.PlayerLiveBadgeState
import tv.vhx.video.playback.VHXPlayerService

/**
 * The player's view: the video (drawn in [videoContainer]), its thumbnail, a message (an error or
 * the live event's), the up-next countdown and the playback controls, all drawn from [state].
 * Its buttons reach the [Listener] set with [setPlayerControlsListener].
 */
class PlayerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * render treats READY, PLAYING and PAUSED as having a video frame and hides the thumbnail for
     * them; IDLE, LOADING and ENDED keep it shown. Only PLAYING turns the button into pause.
     */
    enum class PlaybackState { IDLE, LOADING, READY, PLAYING, PAUSED, ENDED }

    /**
     * What the view shows; [actions] tells which of the player's actions are offered, [positionMs]
     * and [durationMs] place the seek bar; [liveBadge] is the player's live badge.
     */
    data class State(
        val showHUD: Boolean = false,
        val playbackState: PlaybackState = PlaybackState.IDLE,
        val error: VHXPlayerService.Reason? = null,
        val liveEventMessage: String? = null,
        val upNextProgress: Float = 0f,
        val actions: Map<PlayerAdapter.Action, Boolean> = emptyMap(),
        val isFullscreen: Boolean = false,
        val isInLandscape: Boolean = false,
        val positionMs: Long = 0,
        val durationMs: Long = 0,
        val liveBadge: PlayerLiveBadgeState = PlayerLiveBadgeState.invisibleLiveBadgeState
    )

    /** What the controls ask for. */
    interface Listener {
        fun onPlayPausePressed()
        fun onSeekStarted()
        fun onSeekFinished(positionMs: Long)
        fun onSkipNextPressed()
        fun onSkipPreviousPressed()
        fun onSubtitlesPressed()
        fun onSettingsPressed()
        fun onFullscreenPressed()
        fun onSideBarPressed()
    }

    /**
     * Kotlin runs initializers and init blocks in declaration order, so the layout must be
     * inflated here, above the findViewById properties; placed below them, the lookups would find
     * no child views.
     */
    init {
        LayoutInflater.from(context).inflate(R.layout.player_view, this, true)
    }

    val videoContainer: ViewGroup = findViewById(R.id.player_video_container)
    val videoThumbnail: ImageView = findViewById(R.id.player_video_thumbnail)
    val controlsContainer: View = findViewById(R.id.player_controls)
    val castMediaButton: MediaRouteButton = findViewById(R.id.player_cast_button)
    private val message: TextView = findViewById(R.id.player_message)
    private val upNextProgress: ProgressBar = findViewById(R.id.player_up_next_progress)
    private val playPause: ImageButton = findViewById(R.id.player_play_pause)
    private val skipNext: View = findViewById(R.id.player_skip_next)
    private val skipPrevious: View = findViewById(R.id.player_skip_previous)
    private val fullscreen: ImageButton = findViewById(R.id.player_fullscreen)
    private val sideBar: View = findViewById(R.id.player_side_bar)
    private val seekBar: SeekBar = findViewById(R.id.player_seek_bar)
    private val liveBadge: LiveBadgeView = findViewById(R.id.player_live_badge)
    /**
     * Stays null until setPlayerControlsListener is called; passing null again detaches the
     * controls.
     */
    private var listener: Listener? = null
    /**
     * One shared instance, so removeCallbacks can cancel a pending hide before another is posted.
     */
    private val hideControlsRunnable = Runnable { hideControls() }

    /**
     * Every assignment redraws the whole view, with no comparison to the old value, so even an
     * equal State renders again.
     */
    var state: State = State()
        set(value) {
            field = value
            render()
        }

    /**
     * Runs after every view property above is bound. The final render draws the default State:
     * controls hidden, thumbnail shown for IDLE, play icon.
     */
    init {
        playPause.setOnClickListener { listener?.onPlayPausePressed() }
        skipNext.setOnClickListener { listener?.onSkipNextPressed() }
        skipPrevious.setOnClickListener { listener?.onSkipPreviousPressed() }
        findViewById<View>(R.id.player_subtitles).setOnClickListener { listener?.onSubtitlesPressed() }
        findViewById<View>(R.id.player_settings).setOnClickListener { listener?.onSettingsPressed() }
        fullscreen.setOnClickListener { listener?.onFullscreenPressed() }
        sideBar.setOnClickListener { listener?.onSideBarPressed() }
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // Dragging reports nothing; the position is sent only once the touch ends.
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {}
            override fun onStartTrackingTouch(seekBar: SeekBar) {
                listener?.onSeekStarted()
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                // Progress is in milliseconds because render sets max to durationMs: with a 90000
                // ms video, releasing the thumb at the middle reports 45000.
                listener?.onSeekFinished(seekBar.progress.toLong())
            }
        })
        render()
    }

    fun setPlayerControlsListener(listener: Listener?) {
        this.listener = listener
    }

    /** Shows the controls, hidden again after [fadeOutTimeout] ms when it is above 0. */
    fun showControls(fadeOutTimeout: Int) {
        // Cancelling first restarts the timer: showControls(3000) called again 2 s later hides at
        // 5 s, not 3 s. A timeout of 0 or less keeps the controls shown until hideControls.
        removeCallbacks(hideControlsRunnable)
        state = state.copy(showHUD = true)
        if (fadeOutTimeout > 0) postDelayed(hideControlsRunnable, fadeOutTimeout.toLong())
    }

    fun hideControls() {
        // Also drops any pending fade-out, so a later one can't act on controls shown again by
        // other means.
        removeCallbacks(hideControlsRunnable)
        state = state.copy(showHUD = false)
    }

    private fun render() {
        // Reads the property once; the local shadows it for the rest of render.
        val state = state
        val playing = state.playbackState == PlaybackState.PLAYING
        controlsContainer.isVisible = state.showHUD
        videoThumbnail.isVisible = state.playbackState !in setOf(PlaybackState.READY, PlaybackState.PLAYING, PlaybackState.PAUSED)
        playPause.setImageResource(if (playing) R.drawable.exo_icon_pause else R.drawable.exo_icon_play)
        playPause.contentDescription = context.getString(
            if (playing) R.string.exo_controls_pause_description else R.string.exo_controls_play_description
        )
        // An action missing from the map counts as not offered and its button is hidden.
        skipNext.isVisible = state.actions[PlayerAdapter.Action.SkipNext] == true
        skipPrevious.isVisible = state.actions[PlayerAdapter.Action.SkipPrevious] == true
        fullscreen.setImageResource(if (state.isFullscreen) R.drawable.exo_icon_fullscreen_exit else R.drawable.exo_icon_fullscreen_enter)
        fullscreen.contentDescription = context.getString(
            if (state.isFullscreen) R.string.exo_controls_fullscreen_exit_description else R.string.exo_controls_fullscreen_enter_description
        )
        // The side bar shows only when fullscreen and landscape hold together.
        sideBar.isVisible = state.isFullscreen && state.isInLandscape
        // Milliseconds are narrowed to Int here, so the bar covers values up to Int.MAX_VALUE ms,
        // about 24.8 days.
        seekBar.max = state.durationMs.toInt()
        // While the thumb is pressed, position updates leave it where the user holds it.
        if (!seekBar.isPressed) seekBar.progress = state.positionMs.toInt()
        liveBadge.state = state.liveBadge
        // An error's message wins over the live-event message; when both are null, the message
        // view is hidden.
        val text = state.error?.message ?: state.liveEventMessage
        message.text = text
        message.isVisible = text != null
        // upNextProgress is a fraction scaled by 100: 0.25 gives progress 25, and 0 hides the bar.
        upNextProgress.isVisible = state.upNextProgress > 0f
        upNextProgress.progress = (state.upNextProgress * 100).toInt()
    }
}
