package tv.vhx.video

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.transition.TransitionManager
import com.valrebex.player.ott.models.video.OttVideo
import io.reactivex.android.schedulers.AndroidSchedulers
import kotlinx.coroutines.flow.MutableStateFlow
import tv.vhx.BaseFragment
import tv.vhx.Preferences
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.extension.isInPictureInPictureMode
import tv.vhx.extension.setRoundedCorners
import tv.vhx.ui.item.ContextParent
import tv.vhx.ui.item.ItemContext
import tv.vhx.ui.item.listing.ItemDetailsAdapter
import tv.vhx.ui.item.listing.ItemViewType
import tv.vhx.ui.item.listing.ItemsPagingAdapter
import tv.vhx.util.Device
import tv.vhx.util.ui.theme.ThemeManager
import tv.vhx.video.metadata.MetadataSearchFragment
import tv.vhx.video.playback.preferences.PlaybackPreferencesDialog
import tv.vhx.video.player.PlaybackControlGlue

/**
 * Tags used both to show and to find these fragments; show and lookup must use the same value.
 */
private const val PLAYBACK_SETTINGS_DIALOG = "tv.vhx.video.playback.preferences.PlaybackSettingsDialog"
private const val METADATA_SEARCH_FRAGMENT = "tv.vhx.video.metadata.MetadataSearchFragment"

private const val MSG_CONTROLS_FADE_OUT = 1

class VideoDetailsFragment : BaseFragment() {

    interface VideoDetailUiStateListener {
        enum class UiState {
            COLLAPSED,
            DISMISSED,
            EXPANDED
        }

        fun onVideoDetailUiStateChanged(currentState: UiState)
    }
    private val preferences: Preferences = VHXApplication.preferences

    lateinit var constraints: VideoDetailConstraints
    private lateinit var playbackControlGlue: PlaybackControlGlue

    private val itemsDetailsAdapter = ItemDetailsAdapter()
    private val itemsPagingAdapter = ItemsPagingAdapter()
    private val _playbackSettingsTabState = MutableStateFlow(
        VideoDetailTab.PlaybackSettingsTab.State(ItemContentView.State(itemsDetailsAdapter))
    )

    private val orientationManager = OrientationManager(this)

    /**
     * Any broadcast delivered here toggles play/pause; the intent is not inspected. Uses the
     * lateinit glue, so it must not fire before transport controls are set up.
     */
    private val pipActionsReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val playerAdapter = playbackControlGlue.playerAdapter
            if (playerAdapter.isPlaying) {
                playerAdapter.pause()
            } else {
                playerAdapter.play()
            }
        }
    }

    // Hides the playback controls once the fade out timer fires
    private val handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            if (msg.what == MSG_CONTROLS_FADE_OUT) {
                playerBinding.playerView.hideControls()
            }
        }
    }

    private val videoDetailsUiActions = object : VideoDetailsViewModel.UiActions {
        override fun expand(animate: Boolean, onExpanded: (() -> Unit)?) {
            // Children are told EXPANDED before the optional callback runs.
            constraints.applyConstraints(detailsBinding.videoDetailContainer, VideoDetailConstraints.State.EXPANDED)
            notifyUiStateChangeToChildFragments(VideoDetailUiStateListener.UiState.EXPANDED)
            onExpanded?.invoke()
        }

        override fun close() {
            notifyUiStateChangeToChildFragments(VideoDetailUiStateListener.UiState.DISMISSED)
        }
    }

    /**
     * The autoplay delay preference is reused as the controls fade-out timeout.
     */
    private val onSingleTap: () -> Unit = {
        playerBinding.playerView.showControls(
            fadeOutTimeout = preferences.autoplayDelay,
        )
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        when {
            // PiP is checked first, so a PiP window always gets the fullscreen layout whatever the
            // reported orientation.
            isInPictureInPictureMode -> {
                if (!isInFullscreen) {
                    // Applied synchronously here rather than posted, so the layout changes in this
                    // same configuration callback.
                    enterFullscreenLayout(async = false)
                }
            }
            newConfig.orientation == Configuration.ORIENTATION_PORTRAIT -> {
                if (!constraints.isCollapsed) {
                    exitFullscreenLayout()
                }
            }
            // Only reached outside PiP with the details expanded, in landscape or an undefined
            // orientation; tablets that are not already fullscreen get the side layout, everything
            // else goes fullscreen.
            !inPipModeOrJustLeft && !constraints.isCollapsed -> {
                if (Device.isTablet() && !isInFullscreen) {
                    enterSideLayout()
                } else {
                    enterFullscreenLayout()
                }
            }
        }

        updateScreenOrientationForTablet(isInLandscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
    }

    private fun updateScreenOrientationForTablet(isInLandscape: Boolean) {
        if (Device.isTablet()) {
            playbackControlGlue.notifyOrientationStateChanged(isInLandscape = isInLandscape)

            // On tablets, row progress is shown only in landscape.
            itemsPagingAdapter.setViewType(
                itemViewType = ItemViewType.Row(
                    showProgress = isInLandscape
                )
            )

            val value = _playbackSettingsTabState.value
            _playbackSettingsTabState.value =
                value.copy(itemContentViewState = value.itemContentViewState.copy(itemsAdapter = itemsDetailsAdapter))
        }
    }

    internal fun setOrientation(orientation: Int) {
        // Does nothing when the fragment has no activity.
        val activity = activity ?: return
        activity.requestedOrientation = orientation
    }

    private fun enterFullscreenLayout(async: Boolean = true) {
        val schedulers = AndroidSchedulers.mainThread()
        // With async the whole body is deferred to a later main-thread turn by calling itself with
        // async = false; nothing below runs on the first call.
        if (async) {
            schedulers.scheduleDirect { enterFullscreenLayout(async = false) }
            return
        }

        playerBinding.playerView.videoThumbnail.scaleType = ImageView.ScaleType.CENTER_CROP

        TransitionManager.endTransitions(playerBinding.playerView as ViewGroup)

        val horizontalPadding = VHXApplication.res.getDimensionPixelSize(R.dimen.fullscreen_controls_horizontal_padding)
        val verticalPadding = VHXApplication.res.getDimensionPixelSize(R.dimen.fullscreen_controls_vertical_padding)
        playerBinding.playerView.controlsContainer.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding)
        playerBinding.videoCloseButtonContainer.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding)

        setSystemBarsVisible(forceVisible = false)

        constraints.applyConstraints(detailsBinding.videoDetailContainer, VideoDetailConstraints.State.FULL_SCREEN)

        playbackControlGlue.notifyFullscreenStateChanged(true)

        // do not update orientation if we are in PiP already
        if (isInPictureInPictureMode) {
            return
        }

        // Sensor landscape allows either landscape rotation but not portrait.
        setOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE)
    }

    private fun enterSideLayout(async: Boolean = true) {

        // Runs before the async check, so pending transitions are ended both at call time and
        // again when the deferred body runs.
        TransitionManager.endTransitions(playerBinding.playerView as ViewGroup)
        val schedulers = AndroidSchedulers.mainThread()
        if (async) {
            schedulers.scheduleDirect { enterSideLayout(async = false) }
            return
        }

        playerBinding.playerView.videoThumbnail.scaleType = ImageView.ScaleType.FIT_CENTER

        playerBinding.playerView.controlsContainer.setPadding(0, 0, 0, 0)
        playerBinding.videoCloseButtonContainer.setPadding(0, 0, 0, 0)

        setSystemBarsVisible(forceVisible = true)

        // Posted to the player view's queue, so the glue is notified and the side-bar constraints
        // are applied after the current view work, after the system bars are shown.
        playerBinding.playerView.post {
            playbackControlGlue.notifyFullscreenStateChanged(false)
            detailsBinding.videoInfoContainer.setRoundedCorners()
            constraints.applyConstraints(detailsBinding.videoDetailContainer, VideoDetailConstraints.State.SIDE_BAR)
        }

        orientationManager.undoOrientationChanges()
    }

    private fun exitFullscreenLayout(async: Boolean = true) {
        val schedulers = AndroidSchedulers.mainThread()
        if (async) {
            schedulers.scheduleDirect { exitFullscreenLayout(async = false) }
            return
        }

        detailsBinding.videoInfoContainer.setBackgroundColor(ThemeManager.getAppBackgroundColor(context))
        TransitionManager.endTransitions(playerBinding.playerView as ViewGroup)

        playerBinding.playerView.controlsContainer.setPadding(0, 0, 0, 0)
        playerBinding.videoCloseButtonContainer.setPadding(0, 0, 0, 0)
        setSystemBarsVisible(forceVisible = true)

        constraints.applyConstraints(detailsBinding.videoDetailContainer, VideoDetailConstraints.State.EXPANDED)

        playbackControlGlue.notifyFullscreenStateChanged(false)
        orientationManager.undoOrientationChanges()
    }

    private fun setSystemBarsVisible(forceVisible: Boolean) {
        // Without an insets controller the bars are left unchanged.
        val windowInsetsController = ViewCompat.getWindowInsetsController(detailsBinding.root) ?: return

        // Configure the behavior of the hidden system bars.
        windowInsetsController.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE

        if (forceVisible) {
            windowInsetsController.show(WindowInsetsCompat.Type.systemBars())
        } else {
            // Below API R the deprecated flags are used instead; IMMERSIVE_STICKY gives the same
            // swipe-to-reveal behaviour set above.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // Hide both the status bar and the navigation bar.
                windowInsetsController.hide(WindowInsetsCompat.Type.systemBars())
            } else {
                val activity = activity
                if (activity != null) {
                    @Suppress("DEPRECATION")
                    activity.window.decorView.systemUiVisibility = (
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        )

                    @Suppress("DEPRECATION")
                    activity.window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
                }
            }
        }
    }

    /**
     * Returns true when the press was handled here and false to let the host handle it.
     */
    override fun onBackPressed(): Boolean {
        if (isInFullscreen) {
            orientationManager.undoOrientationChanges()
            setSystemBarsVisible(forceVisible = true)

            // For a trailer the press is handled here and still passed on to the host.
            if (isTrailer) {
                return false
            }
        } else if (constraints.isCollapsed) {
            videoDetailsUiActions.expand()
        } else if (this.closeCommentDetailFragmentIfOpen()) {
            commentsPagingAdapter?.refresh()
            liveChatPagingAdapter?.refresh()
        } else if (!model.skipPrevious(preferences.autoplay || playbackControlGlue.playerAdapter.isPlaying)) {
            val fragment = parentFragmentManager.findFragmentByTag(METADATA_SEARCH_FRAGMENT)
            if (fragment is MetadataSearchFragment) {
                fragment.refreshIfEmpty()
            }
            notifyUiStateChangeToChildFragments(VideoDetailUiStateListener.UiState.DISMISSED)
            return false
        }
        return true
    }

    internal fun getContextParent(): ContextParent? {
        @Suppress("UNCHECKED_CAST")
        val itemContext = model.videoContext.value as? ItemContext<OttVideo>
        return itemContext?.parent
    }

    private fun stopPlaybackControlsFadeTimer() {
        handler.removeMessages(MSG_CONTROLS_FADE_OUT)
    }

    private fun startPlaybackControlsFadeTimer(fadeOutTimeout: Int) {
        // Pending fades are removed first, so at most one is queued and each call restarts the
        // countdown; with 3000 the controls hide 3 s after the latest call.
        handler.removeMessages(MSG_CONTROLS_FADE_OUT)
        handler.sendEmptyMessageDelayed(MSG_CONTROLS_FADE_OUT, fadeOutTimeout.toLong())
    }

    private fun unregisterPipReceiver() {
        // A null activity means nothing is unregistered.
        try {
            val activity = activity

            if (activity != null) {
                activity.unregisterReceiver(pipActionsReceiver)
            }
        } catch (e: IllegalArgumentException) {
            // receiver not registered
        } catch (e: Exception) {
            AnalyticsClient.logException(e)
        }
    }

    private fun setupCollapsedDetailsViews() {
        playerBinding.collapsedCloseButton.setOnClickListener {
            videoDetailsUiActions.close()
        }

        playerBinding.videoThumbnailCollapsed.setOnClickListener {
            videoDetailsUiActions.expand()
        }

        playerBinding.collapsedInfoContainer.setOnClickListener {
            videoDetailsUiActions.expand()
        }
    }

    private fun setupTransportControls() {
        // This local shadows the field until the assignment at the end.
        val playbackControlGlue = model.getPlaybackControlGlue()

        VHXApplication.player.apply {
            addVideoPlayerListener(playbackControlGlue.playerEventListener)
            addVideoPlayerAdListener(playbackControlGlue.playerAdEventListener)
        }

        val videoContainer = playerBinding.playerView.videoContainer
        playbackControlGlue.setupPlayerView(videoContainer)
        playbackControlGlue.setUpMediaRouteButton(playerBinding.playerView.castMediaButton)
        playbackControlGlue.setActionCallback { action ->
            when (action) {
                is PlaybackControlGlue.Action.Subtitle -> showSubtitleDialog()
                PlaybackControlGlue.Action.FullScreen -> onFullscreenButtonClicked()
                PlaybackControlGlue.Action.AdTapped -> onSingleTap()
                PlaybackControlGlue.Action.SkipNext -> {
                    closeCommentFragmentAndHideSoftKeyboard()
                    model.skipNext()
                }

                PlaybackControlGlue.Action.SkipPrevious -> {
                    closeCommentFragmentAndHideSoftKeyboard()
                    model.skipPrevious(true)
                }

                PlaybackControlGlue.Action.StartPlayback -> {
                    model.startPlayback()
                }

                is PlaybackControlGlue.Action.RestartPlayback -> model.restartPlayback(action.initialTimeCode)

                // Playback Settings
                PlaybackControlGlue.Action.PlaybackSettings -> showPlaybackSettingsDialog()

                // Toggles between side and fullscreen layouts based on the current fullscreen
                // state.
                PlaybackControlGlue.Action.SideBar -> {
                    if (isInFullscreen) {
                        enterSideLayout()
                    } else {
                        enterFullscreenLayout()
                    }
                }
            }
        }

        playerBinding.playerView.apply {
            setPlayerControlsListener(playbackControlGlue.controlsListener)
            setOnClickListener { onSingleTap() }
        }

        // Assigned last; the receiver and the tablet orientation update read this field and would
        // throw before it is set.
        this.playbackControlGlue = playbackControlGlue
    }

    private fun onFullscreenButtonClicked() {
        when {
            !isInFullscreen -> enterFullscreenLayout()
            // On a tablet in landscape the fullscreen button returns to the side layout; otherwise
            // it leaves fullscreen.
            Device.isTablet() && isInLandscape -> enterSideLayout()
            else -> exitFullscreenLayout()
        }
    }

    private fun showPlaybackSettingsDialog() {
        PlaybackPreferencesDialog().show(
            childFragmentManager,
            PLAYBACK_SETTINGS_DIALOG
        )
        hideFullScreenSystemBarWithDelay()
    }

    /**
     * Only acts if fullscreen at call time; the bars are hidden again 200 ms after the dialog is
     * shown.
     */
    private fun hideFullScreenSystemBarWithDelay(timeInMillis: Long = 200L) {
        if (!isInFullscreen) return
        Handler(Looper.getMainLooper()).postDelayed({
            setSystemBarsVisible(forceVisible = false)
        }, timeInMillis)
    }

    private fun dismissPlaybackSettingsDialog() {
        val viewFragment = childFragmentManager.findFragmentByTag(PLAYBACK_SETTINGS_DIALOG)

        if (viewFragment != null) {
            (viewFragment as? PlaybackPreferencesDialog)?.dismiss()
        }
    }
}
