/*
 * Drives the video screen, which has a player on top and a pager of tabs below it: playback
 * settings and related items, comments or live chat, Q&A and polls. The screen also has a
 * collapsed mini-player, a fullscreen layout and a tablet side-bar layout. onCreate reads the
 * arguments built by the companion factories, hands the video or live event to
 * VideoDetailsViewModel and registers the Firebase live-engagement listeners. onViewCreated then
 * takes the shared PlaybackControlGlue from the model, binds the pager and observes access and
 * parental-gate data. Firebase callbacks and user actions write the per-tab MutableStateFlows, and
 * videoTabsFlow combines them into the tabs to show, dropping any whose state is null. Layout
 * switches go through VideoDetailConstraints, and a main-thread handler fades the player HUD;
 * playbackControlGlue and constraints are lateinit and set in onViewCreated, so they must not be
 * read before it.
 */
package tv.vhx.video

import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.os.bundleOf
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.core.view.isVisible
import androidx.core.view.postDelayed
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.setFragmentResult
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.transition.Fade
import androidx.transition.Transition
import androidx.transition.TransitionManager
import androidx.transition.TransitionSet
import androidx.viewpager2.widget.ViewPager2
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.GenericTypeIndicator
import com.google.firebase.database.ValueEventListener
import com.valrebex.player.chromecast.CastManagerListener
import com.valrebex.player.chromecast.SimpleCastManagerListener
import com.valrebex.player.core.SimpleVimeoVideoPlayerListener
import com.valrebex.player.core.VimeoVideoPlayerListener
import com.valrebex.player.ott.models.video.OttVideo
import io.reactivex.android.schedulers.AndroidSchedulers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber
import tv.vhx.BaseFragment
import tv.vhx.Preferences
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.AnalyticsItemType
import tv.vhx.api.analytics.Screen
import tv.vhx.api.client.remote.AccessApiClient
import tv.vhx.api.models.collection.ThumbnailType
import tv.vhx.api.models.item.extractRealItem
import tv.vhx.api.models.live.BannedUser
import tv.vhx.api.models.live.LiveChatMessage
import tv.vhx.api.models.live.LiveEngagementFirebaseProvider
import tv.vhx.api.models.live.LiveEvent
import tv.vhx.api.models.live.Poll
import tv.vhx.api.models.live.QnA
import tv.vhx.api.models.live.QnASettings
import tv.vhx.api.models.video.isLiveEventLatest
import tv.vhx.api.response.ErrorResponse
import tv.vhx.collection.viewholders.VHXListItemHolder.ListItemAction
import tv.vhx.comment.CommentBox
import tv.vhx.comment.CommentDetailFragment
import tv.vhx.comment.CommentOptionsBottomSheetDialog
import tv.vhx.comment.CommentOptionsListener
import tv.vhx.comment.CommentSortBottomSheetDialog
import tv.vhx.comment.CommentsPagingAdapter
import tv.vhx.comment.CommentsView
import tv.vhx.comment.LiveChatOptionsBottomSheetDialog
import tv.vhx.comment.LiveChatPagingAdapter
import tv.vhx.comment.PollsAdapter
import tv.vhx.comment.PollsResultAdapter
import tv.vhx.comment.PollsView
import tv.vhx.comment.QnAPagingAdapter
import tv.vhx.controllers.CommentsController
import tv.vhx.controllers.ItemActionsController
import tv.vhx.controllers.LiveChatController
import tv.vhx.controllers.PlayStateController
import tv.vhx.controllers.PollsController
import tv.vhx.controllers.QnAController
import tv.vhx.controllers.access.AccessController
import tv.vhx.controllers.access.AccessResult
import tv.vhx.databinding.FragmentVideoDetailBinding
import tv.vhx.databinding.VideoDetailsPlayerContainerBinding
import tv.vhx.dialog.showFileNotFoundError
import tv.vhx.dialog.showUnsupportedDrmError
import tv.vhx.extension.debugLog
import tv.vhx.extension.isInPictureInPictureMode
import tv.vhx.extension.onClick
import tv.vhx.extension.setRoundedCorners
import tv.vhx.extension.setViewCutoutInsetListener
import tv.vhx.home.HomeActivity
import tv.vhx.interactors.collection.ContinueWatchingInteractor
import tv.vhx.interactors.parentalgate.ParentalGateInteractor
import tv.vhx.interactors.player.ShouldPlayInteractor
import tv.vhx.navigation.NavigationController
import tv.vhx.navigation.NavigationTarget
import tv.vhx.ui.ItemActionsDialog.Companion.showActionsDialog
import tv.vhx.navigation.NavigationOptions
import tv.vhx.navigation.toNavigationTarget
import tv.vhx.ui.ItemActionsDialog
import tv.vhx.ui.access.UserNameInputGateFragment
import tv.vhx.ui.item.ContextParent
import tv.vhx.ui.item.ItemContext
import tv.vhx.ui.item.action.CallToAction
import tv.vhx.ui.item.listing.ItemDetailsAdapter
import tv.vhx.ui.item.listing.ItemViewType
import tv.vhx.ui.item.listing.ItemsListAction
import tv.vhx.ui.item.listing.ItemsPagingAdapter
import tv.vhx.ui.item.listing.header.ItemsListHeader
import tv.vhx.util.DeepLinkHelper
import tv.vhx.util.Device
import tv.vhx.util.download.DLManager
import tv.vhx.util.ui.theme.ThemeManager
import tv.vhx.video.metadata.MetadataSearchFragment
import tv.vhx.video.playback.PlayerControlInterface
import tv.vhx.video.playback.PlayerMediaSessionHandler
import tv.vhx.video.playback.VHXPlayerService
import tv.vhx.video.playback.preferences.PlaybackPreferencesDialog
import tv.vhx.video.playback.preferences.SubtitlesDialog
import tv.vhx.video.player.PlaybackControlGlue
import tv.vhx.video.player.PlayerAdapter
import tv.vhx.video.player.PlayerView

/**
 * Tag the playback settings dialog is shown under in childFragmentManager, so
 * dismissPlaybackSettingsDialog can find and close it on pause or on entering picture-in-picture.
 */
private const val PLAYBACK_SETTINGS_DIALOG = "tv.vhx.video.playback.preferences.PlaybackSettingsDialog"
/**
 * Tag looked up in parentFragmentManager when back leaves this screen; a MetadataSearchFragment
 * found under it is asked to refresh if empty.
 */
private const val METADATA_SEARCH_FRAGMENT = "tv.vhx.video.metadata.MetadataSearchFragment"

/**
 * Message code the handler treats as "hide the HUD". startPlaybackControlsFadeTimer removes any
 * pending one before sending, so at most one countdown is queued at a time.
 */
private const val MSG_CONTROLS_FADE_OUT = 1

/**
 * Needs HomeActivity as host: onCreate casts the activity to it and registers the retry listener
 * and Bluetooth media handler there, and onDestroy removes them. Tab adapters and tab state flows
 * are fields, so they survive a recreated view. Bindings exist only between onCreateView and
 * onDestroyView.
 */
class VideoDetailsFragment : BaseFragment() {

    companion object {
        const val TAG = "tv.vhx.video.VideoDetailsFragment"

        private const val START_FADE_OUT = 1
        /**
         * Delay before the HUD fades once it is shown while playing. The same countdown restarts
         * when a cast session fails to start.
         */
        private const val AUTO_HIDE_TIMER_AFTER_PLAYING_IN_MS = 3000

        /**
         * Bundle keys are read by loadVideoFromBundle and by the view model factory. A live-event
         * bundle has no video id, so getLong returns 0 for it, and a video bundle likewise reads 0
         * for the live-event id.
         */
        const val VIDEO_ID_EXTRA = "videoId"
        private const val LIVE_EVENT_ID_EXTRA = "liveEventIdExtra"
        private const val IS_TRAILER_EXTRA = "isTrailer"
        private const val START_FULLSCREEN_EXTRA = "startFullscreen"
        private const val CONTEXT_PARENT_EXTRA = "contextParent"
        /**
         * Fragment-result request key under which showConcurrentViewingDialog publishes its
         * bundle, for whichever listener is registered for that key.
         */
        private const val CONCURRENT_VIEW_REQUEST = "concurrent_view"
        private const val CONCURRENT_VIEW_ACTION_KEY = "concurrent_action_key"
        /**
         * Used twice: as the value stored under CONCURRENT_VIEW_ACTION_KEY, and as the key for the
         * device-limit integer when the error response carries one.
         */
        private const val CONCURRENT_VIEW_ALTERNATIVE_ACTION = "device_count"
        private const val CONCURRENT_VIEW_VIDEO_ID_KEY = "video_id"
        private const val IS_TRAILER_KEY = "is_trailer"
        private const val SOURCE_KEY = "source_tag"
        private const val SUBTITLES_DIALOG_TAG = "tv.vhx.video.playback.preferences.SubtitlesDialog"

        /**
         * Creates a new VideoDetailsFragment associated with videoId
         * @param videoId the video id
         * @param contextParent the navigation source, may be null
         * @param options options e.g. NavigationOptions.FULLSCREEN
         * @return the video detail fragment
         */
        fun newInstance(
            videoId: Long,
            contextParent: ContextParent? = null,
            deepLinkParameters: DeepLinkHelper.DeepLinkParameters? = null,
            vararg options: NavigationOptions
        ): VideoDetailsFragment {
            // START_FULLSCREEN is set for FULLSCREEN or TRAILER, so a trailer opens fullscreen.
            // With no deep-link parameters, isOpenOnly is false and resumeTime is -1, which
            // loadVideoFromBundle turns into no resume time. Example: options = [TRAILER] gives
            // startFullscreen = true and isTrailer = true.
            val fragment = VideoDetailsFragment()
            fragment.arguments = bundleOf(
                VIDEO_ID_EXTRA to videoId,
                CONTEXT_PARENT_EXTRA to contextParent,
                START_FULLSCREEN_EXTRA to (options.contains(NavigationOptions.FULLSCREEN) || options.contains(
                    NavigationOptions.TRAILER
                )),
                IS_TRAILER_EXTRA to options.contains(NavigationOptions.TRAILER),
                "isOpenOnly" to (deepLinkParameters?.isOpenOnly ?: false),
                "resumeTime" to (deepLinkParameters?.resumeTime ?: -1L)
            )
            return fragment
        }

        fun newInstanceForLiveEvent(
            liveEventId: Long,
            contextParent: ContextParent? = null,
            vararg options: NavigationOptions,
        ): VideoDetailsFragment {
            // The live event id also becomes the context parent, wrapping the caller's parent. No
            // video id, trailer flag or deep-link values are stored, so the model factory reads
            // isTrailer as false and loadVideoFromBundle takes its live-event branch.
            val fragment = VideoDetailsFragment()
            fragment.arguments = bundleOf(
                LIVE_EVENT_ID_EXTRA to liveEventId,
                CONTEXT_PARENT_EXTRA to ContextParent.LiveEvent(liveEventId, parent = contextParent),
                START_FULLSCREEN_EXTRA to (options.contains(NavigationOptions.FULLSCREEN))
            )
            return fragment
        }
    }

    /**
     * Registered with HomeActivity in onCreate and removed in onDestroy; the implementation below
     * just starts playback again through the model.
     */
    interface OnTryAgainListener {
        fun onTryPlayAgain()
    }

    /**
     * Snapshot of the screen. The settings tab state is required, and the other tab states and the
     * collapsed-view state are optional. Loading starts as true, and a dialog or player error is
     * set only when present.
     */
    data class State(
        val playbackSettingsTabState: VideoDetailTab.PlaybackSettingsTab.State,
        val commentsTabState: VideoDetailTab.CommentsTab.State? = null,
        val collapsedDetailsViewState: VideoDetailsViewModel.CollapsedDetailsViewState? = null,
        val isLoadingVideo: Boolean = true,
        val dialogMessage: DialogValues? = null,
        val error: VHXPlayerService.Reason? = null
    ) {
        data class DialogValues(val title: String, val message: String)
    }

    /**
     * Implemented by fragments that react to the player being expanded, collapsed or dismissed.
     * notifyUiStateChangeToChildFragments calls it on matching fragments of the activity, then on
     * this fragment's children.
     */
    interface VideoDetailUiStateListener {
        enum class UiState {
            COLLAPSED, DISMISSED, EXPANDED
        }

        /**
         * Called when the state of the video details UI changes. Any fragments in a VideoDetails Container
         * that want to be notified of these state changes can implement this interface
         * @param currentState The new state of the video details UI
         */
        fun onVideoDetailUiStateChanged(currentState: UiState)
    }

    /**
     * Read for the autoplay flag when back steps to the previous video through the model.
     */
    private val preferences: Preferences = VHXApplication.preferences

    internal var wasPlayingBeforeCollapsing = false

    /**
     * The dialog with the item actions; dismissed when this fragment is paused.
     */
    var itemActionDialog: ItemActionsDialog? = null

    /**
     * Wall-clock time picture-in-picture was last left, set in onPictureInPictureModeChanged. It
     * stays 0 until then, which leaves the 200 ms window of inPipModeOrJustLeft closed from the
     * start.
     */
    private var leftPipTimeMillis: Long = 0

    /**
     * Constraint settings of the layout, depending on whether the player is in fullscreen mode or not
     */
    lateinit var constraints: VideoDetailConstraints

      /**
       * Non-null only from onCreateView to onDestroyView. detailsBinding asserts non-null, so code
       * that can run without a view reads this nullable field instead.
       */
      internal var _detailsBinding: FragmentVideoDetailBinding? = null
    /**
     * Bound to the player container inside the details layout, with the same lifetime as
     * _detailsBinding.
     */
    private var _playerBinding: VideoDetailsPlayerContainerBinding? = null

    /**
     * requireArguments needs the arguments that both factory methods set. A live-event bundle has
     * no trailer flag, so the factory gets false for it.
     */
    val model: VideoDetailsViewModel by viewModels {
        VideoDetailsViewModel.Factory(requireArguments().getParcelable<ContextParent>(CONTEXT_PARENT_EXTRA), requireArguments().getBoolean(IS_TRAILER_EXTRA))
    }

    /**
     * The live chat controller's coroutine. Each chat-active snapshot cancels it and starts a new
     * one.
     */
    private var liveChatControllerJob: Job? = null
    /**
     * Null until the first chat-active snapshot, then true or false. videoTabsFlow puts comments
     * in the chat slot only when this is false, not while it is still null.
     */
    private var isChatActive: Boolean? = null

    /**
     * Evaluated once, at construction. During casting, tablets keep rotating and only leave
     * fullscreen; other devices are locked to portrait with the orientation listener off.
     */
    private val allowRotationWhenCasting = Device.isTablet()

    /*
            VIDEO PLAYER
           ======================= */

    private val onSingleTap: () -> Unit = {
        if (model.playerViewState.value.showHUD && model.playerViewState.value.playbackState == PlayerView.PlaybackState.PLAYING) {
            // HUD is already shown so we start the timer immediately
            startPlaybackControlsFadeTimer(0)
        } else {
            // HUD is hidden so we stop the timer and show HUD, setting the timer is not needed here
            // because after showing controls [playerViewStateObserver] starts the timer
            stopPlaybackControlsFadeTimer()
            playbackControlGlue.showControls()
        }
    }

    /**
     * Applied to every player view state. While playing, seeking stops the fade timer so the HUD
     * stays. A shown HUD starts the 3 s timer only if none is pending, so repeated states don't
     * keep pushing the fade back. Any other playback state stops the timer and shows the controls,
     * unless in picture-in-picture, already shown or showing an error.
     */
    val playerViewStateObserver: (PlayerView.State) -> Unit = { state ->
        when (state.playbackState) {
            PlayerView.PlaybackState.PLAYING -> {
                if (playbackControlGlue.isSeeking) {
                    stopPlaybackControlsFadeTimer()
                } else if (state.showHUD) {
                    // MSG_CONTROLS_FADE_OUT hides the controls
                    if (!handler.hasMessages(MSG_CONTROLS_FADE_OUT)) {
                        startPlaybackControlsFadeTimer(AUTO_HIDE_TIMER_AFTER_PLAYING_IN_MS)
                        // Update the PiP params
                        getHomeActivity()?.updatePipParams()
                    }
                }
            }
            else -> {
                getHomeActivity()?.updatePipParams()
                stopPlaybackControlsFadeTimer()

                if (!playbackControlGlue.isInPictureInPictureMode && (!state.showHUD && state.error == null)) {
                    playbackControlGlue.showControls()
                }
            }
        }
        if (!inPipModeOrJustLeft && state.upNextProgress <= 0f) {
            // A fade-out then fade-in transition starts on the player view before the new state is
            // set. It is skipped in picture-in-picture, just after leaving it, and while the
            // up-next countdown has progress above zero.
            val sceneRoot = playerBinding.playerView as ViewGroup
            val anim: Transition = TransitionSet().apply {
                ordering = TransitionSet.ORDERING_SEQUENTIAL
                addTransition(Fade(Fade.OUT)).addTransition(Fade(Fade.IN))
            }
            TransitionManager.beginDelayedTransition(sceneRoot, anim)
        }

        playerBinding.videoCloseButtonContainer.isVisible = (state.showHUD || state.error != null || state.liveEventMessage != null)
        playerBinding.playerView.state = state
    }

    /**
     * Handed to comment option sheets. It exposes this fragment and the current comments
     * controller, and after a change it reloads the comments and live chat lists, whichever exist.
     */
    private val commentOptionsListener = object : CommentOptionsListener {
        override fun getFragment(): Fragment = this@VideoDetailsFragment
        override fun getCommentsController(): CommentsController? = model.commentsController.value
        override fun refreshComments() {
            commentsPagingAdapter?.refresh()
            liveChatPagingAdapter?.refresh()
        }

        override fun updateBlockedUsers() = model.updateBlockedUsers()
    }

    /**
     * Runs for parental gate answers and acts only on correct ones. The event name picks the gated
     * action. The simple class name of RequiresPurchase, set by onAccessDenied, reopens the
     * purchase dialog. The web-link name opens a browser. Any other name, such as the full class
     * names used by the shouldOpenParentalGateLiveData observer, runs the pending call-to-action.
     */
    private val answerResultObserver: Observer<ParentalGateInteractor.AnswerResult> = Observer { answerResult ->
        if (answerResult.isCorrect) {
            // The pending call-to-action is read now, while the answer is handled, and is used
            // once the gate has closed.
            val thenAction = model.shouldOpenParentalGateLiveData.value?.second
            answerResult.eventName.run {
                when (this) {
                    AccessResult.AccessDenied.RequiresPurchase::class.java.simpleName -> {
                        ParentalGateInteractor.executeActionAfterParentalGateIsClosed(
                            parentFragmentManager
                        ) {
                            // Without a video context there is nothing to show in the purchase dialog
                            val accessDenied = AccessResult.AccessDenied.RequiresPurchase(
                                videoContext = model.videoContext.value ?: return@executeActionAfterParentalGateIsClosed
                            )

                            // The denial's views are resolved off the main thread and the dialog
                            // is shown back on Main. The work is tied to the fragment's lifecycle
                            // scope rather than the view's.
                            lifecycleScope.launch(Dispatchers.Default) {
                                val resolvedAccessDenied = ContextDecorator().resolveAccessResultViews(
                                    parentId = accessDenied.videoContext.parentId,
                                    accessResult = accessDenied
                                )
                                withContext(Dispatchers.Main) {
                                    AccessDeniedFragmentDialog.create(resolvedAccessDenied).show(
                                        parentFragmentManager, AccessDeniedFragmentDialog.TAG
                                    )
                                }
                            }
                        }
                    }
                    "ParentalGateInteractor.openWebLinkMobile" -> {
                        val url = answerResult.data as? String
                        val browserIntent = Intent(Intent.ACTION_VIEW).apply {
                            data = Uri.parse(url)
                        }

                        startActivity(browserIntent, null)
                    }
                    else -> {
                        ParentalGateInteractor.executeActionAfterParentalGateIsClosed(
                            parentFragmentManager
                        ) {
                            // None opens the gate again for the pending action. Any other
                            // call-to-action type acts only when its action id is the rewatch id,
                            // which replays the video.
                            when (thenAction) {
                                is CallToAction.AddToWatchlist -> addToWatchlist()
                                is CallToAction.WatchNext -> WatchNowHandler.runAction(
                                    parent = this@VideoDetailsFragment,
                                    action = thenAction
                                )
                                is CallToAction.None -> shouldOpenParentalGate()
                                else -> {
                                    if (CallToAction.ACTION_REWATCH == thenAction?.actionId) {
                                        model.rewatchVideo()
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * Bound to the main looper; onDestroyView removes all its messages. A fade-out message is
     * ignored while seeking or casting, so the HUD stays visible then.
     */
    private val handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(message: Message) {
            // Controls stay up while seeking or casting even when MSG_CONTROLS_FADE_OUT arrives.
            val hudShouldHide = playbackControlGlue.run { !isSeeking && !playerAdapter.isCasting }

            if (message.what == MSG_CONTROLS_FADE_OUT && hudShouldHide) {
                playbackControlGlue.hideControls()
            }
        }
    }

    /**
     * Taken from the view model in setupTransportControls, so it outlives the view. Because it is
     * set in onViewCreated, the listeners that read it assume a view has been created.
     */
    internal lateinit var playbackControlGlue: PlaybackControlGlue

    /**
     * Added to the shared player in onViewCreated and removed in onDestroyView.
     */
    private val videoPlayerListener: SimpleVimeoVideoPlayerListener = object : SimpleVimeoVideoPlayerListener {
        override fun onVideoLoaded() {
            // Only a load that finishes while the fragment is not resumed, not in
            // picture-in-picture and not casting is checked. The interactor therefore gets
            // isCasting and isResumed as false, and playback is paused when it says not to play.
            if (!isInPictureInPictureMode && !isResumed) {
                if (!playbackControlGlue.playerAdapter.isCasting) {
                    val shouldPlayInteractor = ShouldPlayInteractor(
                        isCasting = playbackControlGlue.playerAdapter.isCasting,
                        isInPipMode = playbackControlGlue.isInPictureInPictureMode,
                        isResumed = this@VideoDetailsFragment.isResumed,
                        isPlaybackRequested = model.playbackRequested,
                        remoteAudioPlaybackEnabled = VHXApplication.getPreferences().backgroundAudio
                    )

                    if (shouldPlayInteractor.shouldPlay().not()) {
                        playbackControlGlue.pause()
                    }
                }
            }
        }

        // Where the video got to is recorded each time its playback pauses or ends, for resuming
        // and for the progress bars on its thumbnails.
        override fun onIsPlayingChanged(isPlaying: Boolean) {
            if (isPlaying) return
            // Player positions are in milliseconds and are cut to whole seconds here; for example,
            // 95 500 ms becomes 95. The continue-watching record keeps the raw millisecond values
            // and the first playlist item id.
            model.videoContext.value?.item?.id?.let { PlayStateController.update(it, VHXApplication.player.currentPosition / 1000, VHXApplication.player.duration / 1000) }
            ContinueWatchingInteractor.storeContinueWatching(ContinueWatchingInteractor.ContinueWatchingInfo(
                VHXApplication.player.duration, VHXApplication.player.currentPosition, model.playlist.value?.firstOrNull()?.id, getContextParent()
            ))
        }

        // Fullscreen is left through the activity's back handling only when not in
        // picture-in-picture and playback will not continue. That happens when the
        // continuous-playback preference is off, or the playlist is empty or null.
        override fun onVideoPlayerFinished() {
            dismissSubtitlesDialog()

            val isContinuousPlaybackActive =
                VHXApplication.getPreferences().continuousPlayback && !model.playlist.value.isNullOrEmpty()

            if (isInFullscreen && !isInPictureInPictureMode && !isContinuousPlaybackActive) {
                activity?.onBackPressed()
            }
        }
    }

    /**
     * Added to the cast manager in onViewCreated and removed in onDestroyView.
     */
    private val castManagerListener: SimpleCastManagerListener = object : SimpleCastManagerListener {
        // Tablets just leave fullscreen. Other devices turn the orientation listener off and lock
        // to portrait until the session ends, fails, or loads a video.
        override fun onSessionStarting() {
            if (allowRotationWhenCasting) {
                exitFullscreenLayout()
            } else {
                orientationManager.disable()
                setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
            }
        }

        fun resumeOrientationManager() {
            // Trailers on non-tablets keep their fixed orientation. Otherwise the orientation
            // listener is turned back on if the fragment still has a context.
            if (!isTrailer || Device.isTablet()) {
                context?.let { orientationManager.onResume(it) }
            }
        }

        // While casting, the controls are shown with no fade timer; the handler would also ignore
        // a fade message during casting.
        override fun onSessionStarted() {
            stopPlaybackControlsFadeTimer()
            playbackControlGlue.showControls()

            super.onSessionStarted()
        }

        override fun onSessionStartFailed() {
            // The session never started, so the normal 3 s fade resumes and so does the
            // orientation listener.
            startPlaybackControlsFadeTimer(AUTO_HIDE_TIMER_AFTER_PLAYING_IN_MS)
            resumeOrientationManager()
        }

        override fun onVideoPlaybackFinished() {
            dismissSubtitlesDialog()
        }

        override fun onVideoLoadingSuccess() {
            resumeOrientationManager()
        }

        override fun onSessionEnded() {
            resumeOrientationManager()
        }
    }

    /**
     * Registered only while in picture-in-picture, and unregistered on leaving it or when the
     * fragment is at CREATED. The play/pause remote action toggles playback and refreshes the
     * picture-in-picture buttons.
     */
    private val pipActionsReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            when (intent?.action) {
                "media_control" -> {
                    playbackControlGlue.controlsListener.onPlayPausePressed()
                    getHomeActivity()?.updatePipControls()
                }
                else -> {
                    // no-op
                }
            }
        }
    }

    /*
           ORIENTATION MANAGER
       ======================= */

    val orientationManager = OrientationManager(VHXApplication.getContext(), ::setOrientation)

    /**
     * Retry from the host activity starts playback again.
     */
    private val onTryAgainListener: OnTryAgainListener = object : OnTryAgainListener {
        override fun onTryPlayAgain() {
            model.startPlayback()
        }
    }

    /*
           LIVE ENGAGEMENT
       ======================= */

    private val liveChatEventListener = object : LiveEngagementFirebaseProvider.EventListener<LiveChatMessage> {
        // Each message is compared with the previous one received, not with the newest: an older
        // message goes to the footer, a newer or equal one to the header. Starting at
        // Long.MAX_VALUE sends the first message to the footer. Example: 100, 90, 120 go to
        // footer, footer, header, since 120 is not older than 90.
        var lastCreatedAt = Long.MAX_VALUE
        override fun onChildAdded(data: LiveChatMessage?) {
            // A null snapshot adds nothing and leaves lastCreatedAt unchanged.
            data ?: return

            val entry = LiveChatMessage.toLiveChatComment(data)
            val action =
                // Older messages go to the footer, newer ones to the header
                if (data.createdAt < lastCreatedAt) CommentsPagingAdapter.DataActions.InsertItemFooter(entry)
                else CommentsPagingAdapter.DataActions.InsertItemHeader(entry)

            model.onViewEvent(action)
            lastCreatedAt = data.createdAt
        }

        // A removed message is converted to the same comment form and removed from the list.
        override fun onChildRemoved(data: LiveChatMessage?) {
            data?.let { LiveChatMessage.toLiveChatComment(it) }?.let { entry ->
                model.onViewEvent(CommentsPagingAdapter.DataActions.Remove(entry))
            }
        }

        override fun onChildChanged(data: LiveChatMessage?) {
            // no-op
        }
    }

    /**
     * The chat-active flag reads false when the node is absent. Each change restarts the live chat
     * controller in a fresh main-thread scope, but only once a live chat tab state exists.
     */
    private val chatValueEventListener = object : ValueEventListener {
        override fun onDataChange(snapshot: DataSnapshot) {
            isChatActive = snapshot.getValue(Boolean::class.java) ?: false
            liveChatControllerJob?.cancel()
            liveChatControllerJob = CoroutineScope(Dispatchers.Main).launch {
                _liveChatTabState.value?.let { model.initLiveChatController(this, it) }
            }
        }

        override fun onCancelled(error: DatabaseError) {
            // no-op
        }
    }

    /**
     * A non-null poll session string loads the polls. An absent one removes the polls tab only if
     * the current poll is archived and the polls tab is not on screen.
     */
    private val pollsValueEventListener = object : ValueEventListener {
        override fun onDataChange(snapshot: DataSnapshot) {
            val pollSession = snapshot.getValue(String::class.java)
            when {
                pollSession != null -> model.loadPolls()
                else -> removePollsTabIfNotActive()
            }
        }

        override fun onCancelled(error: DatabaseError) {
            // no-op
        }
    }

    /**
     * Every snapshot replaces the whole banned list. Ids come from the map values, entries with no
     * user id are skipped, and a missing map yields an empty list.
     */
    private val bannedUsersEventListener = object : ValueEventListener {
        override fun onDataChange(snapshot: DataSnapshot) {
            val userIds = mutableListOf<String>()
            val genericTypeIndicator = object : GenericTypeIndicator<Map<String, BannedUser>>() {}
            val bannedUserMap = snapshot.getValue(genericTypeIndicator)
            if (bannedUserMap != null) {
                for (bannedUser in bannedUserMap.values) {
                    val userId = bannedUser.userId

                    if (userId != null) {
                        userIds.add(userId)
                    }
                }
            }
            model.updateBannedUsers(userIds)
        }

        override fun onCancelled(error: DatabaseError) {
            // no-op
        }
    }

    /**
     * Three outcomes. No Q&A marker removes the tab unless it is on screen. A closed or missing
     * tab state is reset to null and rebuilt from freshly fetched settings. An open tab just
     * reloads its list.
     */
    private val qNaValueEventListener = object : ValueEventListener {
        override fun onDataChange(snapshot: DataSnapshot) {
            val isAvailable = snapshot.getValue(String::class.java) != null
            when {
                !isAvailable -> {
                    removeQnATabIfNotActive()
                }
                // Maps isClosed true or a null state to true, and false to null, so this branch is
                // taken for a closed or absent Q&A tab.
                when (_qNaTabState.value?.isClosed) {
                    true, null -> true
                    else -> null
                } == true -> {
                    _qNaTabState.value = null
                    model.qNaController.value?.getSettings { settings -> lifecycleScope.launch { updateQnAState(settings) } }
                }
                else -> model.invalidateQnA()
            }
        }

        override fun onCancelled(error: DatabaseError) {
            // no-op
        }
    }

    /**
     * A Q&A change first creates the controller when there is none, then updates the closed flag
     * from the settings. It reloads the list at once, without waiting for the settings callback.
     */
    private val qNaEventListener = object : LiveEngagementFirebaseProvider.EventListener<QnA> {
        override fun onChildChanged(data: QnA?) {
            when (model.qNaController.value) {
                null -> {
                    model.createQnAController()
                    onChildChangedUpdateQnAState()
                }
                else -> onChildChangedUpdateQnAState()
            }
            model.invalidateQnA()
        }

        override fun onChildAdded(data: QnA?) {
            // no-op
        }

        override fun onChildRemoved(data: QnA?) {
            // no-op
        }

        // The closed flag is set only when the settings say questions are disabled; null settings
        // leave the tab open. Nothing happens when no Q&A tab state exists.
        private fun onChildChangedUpdateQnAState() {
            model.qNaController.value?.getSettings { settings ->
                viewLifecycleOwner.lifecycleScope.launch {
                    _qNaTabState.value?.let {
                        _qNaTabState.value = it.copy(
                            isClosed = settings?.questionsEnabled == false
                        )
                        liveChatPagingAdapter?.searchUsersBanned()
                    }
                }
            }
        }
    }

    /**
     * Only changes are handled. The option the current user voted for is found by their id in its
     * votes map and marked selected, and the others are cleared. Opened polls refresh the question
     * and the voting adapter, closed ones switch to the results adapter, and archived ones load
     * the last non-active poll. With no polls tab state, the copies stay null.
     */
    private val pollsEventListener = object : LiveEngagementFirebaseProvider.EventListener<Poll> {
        override fun onChildAdded(data: Poll?) {
            // no-op
        }

        override fun onChildChanged(data: Poll?) {
            val currentUserId = LiveEngagementFirebaseProvider.getFirebaseInfo().currentUserId

            val selectedPollOption = data?.options?.find { pollAnswer -> pollAnswer.votes?.get(currentUserId) != null }

            selectedPollOption?.run {
                data?.options?.forEach { pollAnswer ->
                    pollAnswer.isSelected = (pollAnswer.id == selectedPollOption.id)
                }
            }

            when (data?.state) {
                Poll.STATE_OPENED -> {
                    _pollsTabState.value = _pollsTabState.value?.copy(
                        question = data.question ?: "",
                        state = data.state,
                        isChoiceMade = selectedPollOption != null,
                        adapter = pollsAdapter
                    )
                    _pollsTabState.value?.adapter?.submitData(data.options)
                }
                Poll.STATE_CLOSED -> {
                    _pollsTabState.value = _pollsTabState.value?.copy(
                        adapter = pollsResultAdapter
                    )
                    _pollsTabState.value?.adapter?.submitData(data.options)
                }
                Poll.STATE_ARCHIVED -> {
                    model.loadNonActivePoll()
                }
            }
        }

        override fun onChildRemoved(data: Poll?) {
            // no-op
        }

    }

    /*
           BLUETOOTH MEDIA SESSION HANDLER
       ======================= */

    private val bluetoothMediaSessionHandler = PlayerMediaSessionHandler(object : PlayerControlInterface {
        override fun isPlaying(): Boolean = super.isPlaying()
        override fun skipNext() {
            // A Bluetooth skip goes through only when the current player state enables that
            // action; a missing entry counts as disabled.
            if (model.playerViewState.value.actions[PlayerAdapter.Action.SkipNext] == true) {
                playbackControlGlue.skipNext()
            }
        }

        override fun skipPrevious() {
            if (model.playerViewState.value.actions[PlayerAdapter.Action.SkipPrevious] == true) {
                playbackControlGlue.skipPrevious()
            }
        }

        // A ready player restarts at its current position and an ended one starts again. Otherwise
        // play toggles between play and pause.
        override fun play() {
            when (model.playerViewState.value.playbackState) {
                PlayerView.PlaybackState.READY -> {
                    model.restartPlayback(position = playbackControlGlue.playerAdapter.currentPosition)
                }
                PlayerView.PlaybackState.ENDED -> {
                    model.startPlayback()
                }
                else -> {
                    if (model.playbackControlGlue.playerAdapter.isPlaying) {
                        playbackControlGlue.pause()
                    } else {
                        playbackControlGlue.play()
                    }
                }
            }
        }

        override fun pause() {
            playbackControlGlue.pause()
            super.pause()
        }
    })

    /*
           VALUE DECLARATIONS
       ======================= */

    private val videoDetailsUiActions = object : VideoDetailsViewModel.UiActions {
        // Applies the expanded constraints, tells listening fragments, asks the host to show the
        // player, then runs the callback.
        override fun expand(animate: Boolean, onExpanded: (() -> Unit)?) {
            constraints.applyConstraints(detailsBinding.videoDetailContainer, VideoDetailConstraints.State.EXPANDED)
            notifyUiStateChangeToChildFragments(VideoDetailUiStateListener.UiState.EXPANDED)
            homeActivity?.showVideoPlayer(true)
            onExpanded?.invoke()
        }

        // Listeners hear DISMISSED before the player is hidden and the shared player is released.
        override fun close() {
            notifyUiStateChangeToChildFragments(VideoDetailUiStateListener.UiState.DISMISSED)
            homeActivity?.showVideoPlayer(false)
            VHXApplication.getPlayer().releasePlayer()
        }

        override fun navigateTo(target: NavigationTarget) {
            homeActivity?.navigateTo(target)
        }

        // A purchase is offered only behind the parental gate; its answer reaches answerResultObserver.
        override fun onAccessDenied(result: AccessResult.AccessDenied) {
            // The gate's tag is the result's simple class name, which answerResultObserver matches
            // for RequiresPurchase.
            ParentalGateInteractor.createParentalGateOrDoAction(homeActivity, result.javaClass.simpleName) {
                AccessDeniedFragmentDialog.create(result).show(parentFragmentManager, AccessDeniedFragmentDialog.TAG)
            }
        }

        override fun showPostCommentErrorMessage(reason: String) = VHXApplication.showToast(reason)

        override fun openWebLink(url: String) = ParentalGateInteractor.openWebLinkMobile(homeActivity, url)

        override fun showActionsDialog(itemContext: ItemContext<*>, actions: List<ItemActionsController.Action>, onOptionSelected: (ItemActionsController.Action) -> Unit) {
            // The dialog is kept so onPause can dismiss it. A chosen action the user lacks access
            // to is sent to onAccessDenied.
            itemActionDialog = requireContext().showActionsDialog(ItemActionsController { Screen.VIDEO_MOBILE }, itemContext, actions, onOptionSelected, ::onAccessDenied)
        }
    }

    /**
     * These adapters are created once per fragment and kept across view recreation; the tab states
     * refer to them.
     */
    val pollsResultAdapter = PollsResultAdapter()

    val itemsDetailsAdapter = ItemDetailsAdapter()

    /**
     * Sort headers open the sort dialog and list items go to onPlaylistAction. The row's
     * horizontal-search flag comes from the orientation at construction, and
     * updateScreenOrientationForTablet replaces the view type on tablets.
     */
    val itemsPagingAdapter = ItemsPagingAdapter(isParent = true, listener = { action ->
        when (action) {
            is ItemsListAction.HeaderAction -> {
                when (action.header) {
                    is ItemsListHeader.SortListHeader -> videoDetailsUiActions.showSortItemsDialog()
                    else -> { /* no-op */ }
                }
            }
            is ItemsListAction.ListItemAction -> {
                onPlaylistAction(action.listItemAction)
            }
        }
    }, ItemViewType.Row(thumbnailType = ThumbnailType.DEFAULT, isInHorizontalSearch = VHXApplication.getContext().resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE)
    )

    /**
     * Never null, so the playback settings tab is always the first entry of videoTabsFlow.
     */
    internal val _playbackSettingsTabState = MutableStateFlow(
        value = VideoDetailTab.PlaybackSettingsTab.State(
            itemContentViewState = ItemContentView.State(
                adapter = itemsDetailsAdapter,
                pagingAdapter = itemsPagingAdapter,
                false
            )
        )
    )

    /**
     * In this flow and the three below, null means the tab is not shown. A state object means it
     * is shown, even when closed.
     */
    internal val _commentsTabState = MutableStateFlow<VideoDetailTab.CommentsTab.State?>(null)

    internal val _liveChatTabState = MutableStateFlow<VideoDetailTab.LiveChatTab.State?>(null)

    internal val _pollsTabState = MutableStateFlow<VideoDetailTab.PollsTab.State?>(null)

    internal val _qNaTabState = MutableStateFlow<VideoDetailTab.QnATab.State?>(null)

    /**
     * Recomputed whenever any tab state changes. Live engagement counts only for the latest live
     * event whose real item is a LiveEvent that includes it; the check also stores whether
     * registration is required, which hasPermissionToInteract reads. The second tab is comments
     * when there is no live engagement, or when chat is known inactive and its tab isn't closed;
     * otherwise it is live chat. Q&A and polls follow when there is live engagement and their
     * states exist.
     */
    val videoTabsFlow = combine(
        _playbackSettingsTabState,
        _liveChatTabState,
        _pollsTabState,
        _commentsTabState,
        _qNaTabState
    ) { playbackSettingsTabState, liveChatTabState, pollsTabState, commentsTabState, qNaTabState ->
        val hasLiveEngagement = model.videoContext.value?.item?.takeIf { it.isLiveEventLatest() }?.let {
            val livestream = it.extractRealItem() as? LiveEvent
            LiveEngagementFirebaseProvider.setLiveEngagementRegistrationRequired(livestream?.liveEngagementRegistrationRequired)
            livestream?.includeLiveEngagement == true
        } == true

        val liveChat = takeIf { hasLiveEngagement }?.let { liveChatTabState?.let { VideoDetailTab.LiveChatTab(it) } }
        val comments = when {
            hasLiveEngagement.not() || isChatActive == false && liveChat?.state?.isClosed != true-> commentsTabState?.let { VideoDetailTab.CommentsTab(it) }
            else -> liveChat
        }

        listOfNotNull(
            VideoDetailTab.PlaybackSettingsTab(state = playbackSettingsTabState),
            comments,
            takeIf { hasLiveEngagement }?.let { qNaTabState?.let { VideoDetailTab.QnATab(it) } },
            takeIf { hasLiveEngagement }?.let { pollsTabState?.let { VideoDetailTab.PollsTab(it) } }
        )
    }


    private val isInFullscreen: Boolean get() = model.playerViewState.value.isFullscreen

    private val isInLandscape: Boolean
      get() = resources.configuration.let { configuration ->
          configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
      }
    /**
     * True in picture-in-picture and for 200 ms after leaving it; for example, leaving at t = 1000
     * and checking at t = 1150 still gives true. Callers use it to skip transitions and layout
     * switches during that window.
     */
    private val inPipModeOrJustLeft get() = isInPictureInPictureMode() || (System.currentTimeMillis() - leftPipTimeMillis) <= 200

    /**
     * Read from the current arguments, which loadVideoFromBundle may replace.
     */
    private val isTrailer: Boolean get() = arguments?.getBoolean(IS_TRAILER_EXTRA) == true

    /**
     * These adapters live in the pager adapter. They are null before the view exists, after it is
     * destroyed, or if the pager holds another adapter type.
     */
    internal val commentsPagingAdapter: CommentsPagingAdapter?
      get() = _detailsBinding?.viewPager?.adapter?.let { (it as? VideoPagerAdapter)?.commentsPagingAdapter }

    internal val liveChatPagingAdapter: LiveChatPagingAdapter?
      get() = _detailsBinding?.viewPager?.adapter?.let { (it as? VideoPagerAdapter)?.liveChatPagingAdapter }

    internal val qNaPagingAdapter: QnAPagingAdapter?
      get() = _detailsBinding?.viewPager?.adapter?.let { (it as? VideoPagerAdapter)?.qnAPagingAdapter }

    internal val pollsAdapter: PollsAdapter?
      get() = _detailsBinding?.viewPager?.adapter?.let { (it as? VideoPagerAdapter)?.pollsAdapter }

    /**
     * A null call-to-action from the flow is ignored.
     */
    private fun navigateToCallToAction(actionTaken: CallToAction?, fragment: VideoDetailsFragment) {
        actionTaken?.let { fragment.model.navigateToTarget(it) }
    }

    /**
     * Handles picks from the comment and live chat lists, which arrive from the pager and from the
     * model's resource flow.
     */
    private fun onAdapterAction(action: CommentsPagingAdapter.Action) {
        when(action) {
            is CommentsPagingAdapter.Action.LongPressedComment -> {
                val comment = action.comment

                // Deleted comments get no options sheet.
                if(!comment.wasDeleted) {
                    // Close keyboard
                    view?.let { ViewCompat.getWindowInsetsController(it) }?.hide(WindowInsetsCompat.Type.ime())

                    // Show a bottom sheet to take action on the pressed comment
                    val commentOptionsBottomSheet = CommentOptionsBottomSheetDialog(comment, (context as? HomeActivity)?.supportFragmentManager)
                    commentOptionsBottomSheet.setItemSelectedListener(commentOptionsListener.optionsListener)
                    commentOptionsBottomSheet.show()
                }
            }
            is CommentsPagingAdapter.Action.SelectedComment -> {
                val comment = action.comment
                // The detail opens over the info container on this fragment's back stack, under
                // the name that closeCommentDetailFragmentIfOpen pops. Committing with state loss
                // avoids the exception a commit would throw after state is saved.
                val detailFragment = CommentDetailFragment.newInstance(comment = comment, contextParent = getContextParent()) {
                    when (it) {
                        is CommentDetailFragment.Action.RequestPermission -> model.onCommentAccessDenied()
                    }
                }
                childFragmentManager.beginTransaction().apply {
                    setReorderingAllowed(true)
                    setCustomAnimations(R.anim.push_up_in, 0, 0, R.anim.push_down_out)
                    add(R.id.video_info_container, detailFragment, "tv.vhx.comment.CommentDetailFragment")
                    addToBackStack("tv.vhx.comment.CommentDetailFragment")
                    commitAllowingStateLoss()
                }
            }
            is CommentsPagingAdapter.Action.ThumbsUpPressed -> {
                // A thumbs-up needs both permission and a user name. Without a name, the user is
                // sent to the name gate; without permission, the model handles the denial.
                if(hasPermissionToInteract()) {
                    // User can interact with comments
                    if (VHXApplication.preferences.userNameOrEmpty.isNotEmpty()) {
                        val comment = action.comment
                        model.addThumbsUp(comment)
                    } else {
                        // User made it here with no associated username
                        videoDetailsUiActions.navigateTo(UserNameInputGateFragment().toNavigationTarget())
                    }
                } else {
                    model.onCommentAccessDenied()
                }
            }
            // One Retry action is shared, so both lists retry. Either adapter is null when the
            // pager has no VideoPagerAdapter. A failed comments load is a page with an error row,
            // so the comments load again from the start.
            CommentsPagingAdapter.Action.Retry -> {
                commentsPagingAdapter?.refresh()
                liveChatPagingAdapter?.retry()
            }
            is CommentsPagingAdapter.Action.OptionsSelected -> {
                val comment = action.comment

                if(!comment.wasDeleted) {
                    // Close keyboard
                    view?.let { ViewCompat.getWindowInsetsController(it) }?.hide(WindowInsetsCompat.Type.ime())

                    // Show a bottom sheet to take action on the pressed comment
                    val commentOptionsBottomSheet = LiveChatOptionsBottomSheetDialog(comment, (context as? HomeActivity)?.supportFragmentManager)

                    // Delete runs in the view's scope. Copy puts the comment text on the system
                    // clipboard under the label Comment.
                    commentOptionsBottomSheet.setItemSelectedListener {
                        when (it) {
                            is CommentOptionsBottomSheetDialog.CommentOption.Delete -> {
                                viewLifecycleOwner.lifecycleScope.launch { deleteCommentFromOptions(this@VideoDetailsFragment, comment) }
                            }
                            is CommentOptionsBottomSheetDialog.CommentOption.Copy -> {
                                ClipData.newPlainText("Comment", it.comment.content).also {
                                    val clipboard = VHXApplication.context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                                    clipboard.setPrimaryClip(it)
                                }
                            }
                        }
                    }

                    commentOptionsBottomSheet.show()
                }
            }

        }
    }

    /**
     * Choosing another video pushes the current video's id onto the history stack before loading
     * the new one. It autoplays when the preference is on or the player is playing now. Items that
     * aren't videos are ignored.
     */
    private fun onPlaylistAction(action: ListItemAction) {
        when(action) {
            is ListItemAction.Selected -> {
                val item = action.itemContext.item
                if (item is OttVideo) {
                    model.videoContext.value?.item?.let { model.videoHistoryBackStack.push(it.id) }
                    model.loadVideo(item.id, VHXApplication.preferences.autoplay || model.playbackControlGlue.playerAdapter.isPlaying)
                }
            }
            is ListItemAction.OptionsSelected -> {
                // Offers only the actions unlocked for that item.
                videoDetailsUiActions.showActionsDialog(action.itemContext, ItemActionsController.getUnlockedActions(action.itemContext), onPlaylistOptionSelected(videoDetailsUiActions))
            }
        }
    }

    /**
     * Asserts that the binding exists, so this is valid only between onCreateView and
     * onDestroyView.
     */
    internal val detailsBinding: FragmentVideoDetailBinding get() {
        return _detailsBinding!!
    }

    internal val playerBinding: VideoDetailsPlayerContainerBinding get() {
        return _playerBinding!!
    }

    /**
     * HomeActivity is required here, since the cast fails for any other host. Both collectors run
     * only while resumed: gate answers navigate to their call-to-action, and requested comments
     * open their detail.
     */
    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        with(activity as HomeActivity) {
            setOnTryAgainListener(onTryAgainListener)
            registerBluetoothMediaSessionHandler(bluetoothMediaSessionHandler)
        }

        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.RESUMED) {

                launch {
                    model.answerResultSharedFlow
                        .onEach {
                            navigateToCallToAction(it, this@VideoDetailsFragment)
                        }
                        .collect()
                }

                model.getResourceSharedFlow
                    .onEach {
                        onAdapterAction(
                            CommentsPagingAdapter.Action.SelectedComment(
                                comment = it)
                        )
                    }
                    .collect()
            }
        }

        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.RESUMED) {

                // Failed view metrics are only logged, and only while the fragment is resumed.
                model.viewMetricErrorSharedFlow
                    .onEach {
                        Timber.tag(VHXApplication.LOG_TAG_VIDEO).i("Unable to fire view metric: $it")
                    }
                    .collect()
            }
        }

        // The load waits in launchWhenStarted, by which time onViewCreated has set
        // playbackControlGlue and constraints.
        loadVideoFromBundle(requireArguments())

        // A fullscreen start switches the layout asynchronously and turns the orientation listener
        // off. onResume turns the listener back on for anything but a trailer.
        val startInFullscreen = this.arguments?.getBoolean(START_FULLSCREEN_EXTRA, false) == true
        if (startInFullscreen && !isInFullscreen) {
            enterFullscreenLayout()
            orientationManager.disable()
        }

        // Registered per fragment instance rather than per view. clearEventListeners inside drops
        // earlier registrations, and onDestroy clears them again.
        setupLiveEngagementListeners()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View
    {
        // Initialize our binding
        _detailsBinding = FragmentVideoDetailBinding.inflate(inflater, container, false)

        // Bind the player container that is part of the details layout
        _playerBinding = VideoDetailsPlayerContainerBinding.bind(detailsBinding.root.findViewById<View>(R.id.video_player_container))

        return _detailsBinding!!.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // UI actions go to the model before anything can trigger them; onDestroyView sets them
        // back to null.
        model.setUiActions(videoDetailsUiActions)

        // Must come before the calls below that touch playbackControlGlue, since this is what sets
        // that lateinit field.
        setupTransportControls()

        setupCollapsedDetailsViews()

        // On a tablet in landscape this defers the side-bar layout, so it runs after constraints
        // are set just below.
        initSideBarAnimationForTablet()

        val ctx = view.context
        val minScreenSize = Device.getSmallerScreenDimension()
        constraints = VideoDetailConstraints(ctx, minScreenSize)

        // The pager forwards list picks to onAdapterAction, and redraws of live tabs to
        // onPageTabRefreshed.
        detailsBinding.viewPager.adapter = VideoPagerAdapter(::onPageTabSelected, ::onPageTabRefreshed)
        detailsBinding.tabLayout.syncWith(detailsBinding.viewPager)

        playerBinding.videoCloseButton.apply {
            onClick {
                homeActivity?.showVideoPlayer(false)
                VHXApplication.getPlayer().releasePlayer()
            }
        }

        viewLifecycleOwner.lifecycleScope.launch {
            observeVideoDetailsWhileStarted(viewLifecycleOwner)
        }

        VHXApplication.getCastManager()?.addCastManagerListener(castManagerListener)

        VHXApplication.getPlayer().addVideoPlayerListener(videoPlayerListener)

        playerBinding.videoCloseButtonContainer.setViewCutoutInsetListener()

        playbackControlGlue.addMediaRouteCallback()

        // A change in unlocked products recomputes the call-to-actions and the comment permissions
        // of all three comment-like tabs.
        AccessApiClient.unlockedProductIdsLiveData.observe(viewLifecycleOwner) {
            model.updateCallToActions()
            updateCommentsPermission()
        }

        // A new customer value reloads the live chat list, if it exists.
        AccessApiClient.getCustomerLiveData().observe(viewLifecycleOwner) {
            liveChatPagingAdapter?.refresh()
        }

        AccessApiClient.unsentReceiptLiveData.observe(viewLifecycleOwner) {
            model.updateCallToActions()
        }

        // The tag is the call-to-action's full class name, which answerResultObserver handles in
        // its fallback branch by running the stored call-to-action.
        model.shouldOpenParentalGateLiveData.observe(viewLifecycleOwner) { (shouldOpenParentalGate, callToAction) ->
            if (shouldOpenParentalGate) {
                ParentalGateInteractor.createParentalGateOrDoAction(
                        navigator = homeActivity as NavigationController?,
                        actionTag = callToAction.javaClass.name,
                        isPinEntryCompleteAction = true,
                        nextAction = {}
                )
            }
        }

        // Selecting a page clears the badge of the page now shown.
        detailsBinding.viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                removeTabNotificationIcon()
                view.invalidate()
            }
        })
        detailsBinding.viewPager.registerOnPageChangeCallback(VideoDetailsPageChangeCallback(view, this))

        // Removed and added again by onHiddenChanged.
        ParentalGateInteractor.answerResultLiveData.observe(viewLifecycleOwner, answerResultObserver)
    }

    /** A pick in a comment list of the pager. */
    private fun onPageTabSelected(action: CommentsPagingAdapter.Action) = onAdapterAction(action)

    /** A live page drawn again: its list is brought up to date. */
    private fun onPageTabRefreshed(tab: VideoDetailTab) {
        // Q&A reloads its pages; live chat only checks banned users again.
        when (tab) {
            is VideoDetailTab.QnATab -> qNaPagingAdapter?.refresh()
            is VideoDetailTab.LiveChatTab -> liveChatPagingAdapter?.searchUsersBanned()
            else -> Unit
        }
    }

    /** Adds the video shown to My list. */
    private fun addToWatchlist() {
        model.videoContext.value?.let { model.navigateToTarget(CallToAction.AddToWatchlist(it)) }
    }

    /** Asks the model for the parental gate again, for the pending call-to-action. */
    private fun shouldOpenParentalGate() {
        // Nothing happens when the gate data has no value yet.
        val (_, callToAction) = model.shouldOpenParentalGateLiveData.value ?: return
        ParentalGateInteractor.createParentalGateOrDoAction(homeActivity as NavigationController?, callToAction.javaClass.name, true) {}
    }

    /**
     * No loaded video means no permission. When registration is not required (flag false or null),
     * anyone may interact; otherwise access control decides.
     */
    internal fun hasPermissionToInteract(): Boolean {
        val videoContext: ItemContext<OttVideo>? = model.videoContext.value

        return videoContext?.let {
            if (LiveEngagementFirebaseProvider.getLiveEngagementRegistrationRequired() == true) {
                AccessController.canComment(videoContext)
            } else {
                true
            }
        } ?: run { false }
    }

    private fun setupLiveEngagementListeners() {
        // Clearing first drops listeners added earlier, so the additions below are not stacked on
        // them.
        LiveEngagementFirebaseProvider.clearEventListeners()

        // Set active listeners
        LiveEngagementFirebaseProvider.setPollsActiveListener(pollsValueEventListener)
        LiveEngagementFirebaseProvider.setChatActiveListener(chatValueEventListener)
        LiveEngagementFirebaseProvider.setQnAActiveListener(qNaValueEventListener)
        LiveEngagementFirebaseProvider.setBannedListener(bannedUsersEventListener)

        LiveEngagementFirebaseProvider.addChatEventListener(liveChatEventListener)
        LiveEngagementFirebaseProvider.addPollsEventListener(pollsEventListener)
        LiveEngagementFirebaseProvider.addQnAEventListener(qNaEventListener)
    }

    /**
     * isPosting carries over from the current state, so a post in flight still shows as busy. The
     * badge is turned off only for a tablet in fullscreen.
     */
    internal fun createQnATabState(settings: QnASettings? = null): VideoDetailTab.QnATab.State {
        return VideoDetailTab.QnATab.State(
                hasPermissionToComment = hasPermissionToInteract(),
                sortListTitle = QnAController.getSelectedSortOption().label,
                isPosting = _qNaTabState.value?.isPosting ?: false,
                isAnonymousQuestionsDisabled = settings?.isAnonymousQuestionsDisabled == true,
                showNotificationIcon = !Device.isTablet || !isInFullscreen,
                onAction = ::onQnAViewAction
        )
    }

    internal fun removeTabNotificationIcon() {
        // Looks up the tab at the pager's current position. getOrNull returns null for an
        // out-of-range position, and then nothing changes.
        val adapter = detailsBinding.viewPager.adapter as? VideoPagerAdapter
        val tab = adapter?.currentList?.getOrNull(detailsBinding.viewPager.currentItem)
        when (tab) {
            is VideoDetailTab.PollsTab -> {
                _pollsTabState.value = _pollsTabState.value?.copy(showNotificationIcon = false)
            }
            is VideoDetailTab.LiveChatTab -> {
                _liveChatTabState.value = _liveChatTabState.value?.copy(showNotificationIcon = false)
            }
            is VideoDetailTab.QnATab -> {
                _qNaTabState.value = _qNaTabState.value?.copy(showNotificationIcon = false)
            }
            is VideoDetailTab.CommentsTab -> {
                _commentsTabState.value = _commentsTabState.value?.copy(showNotificationIcon = false)
            }
            else -> Unit
        }
    }

    internal fun updateFloatingButton(tab: VideoDetailTab) {
        // The button is shown only on a tablet in fullscreen, when it is not yet visible. The icon
        // depends on the tab and the theme; tabs without one get resource id 0 and no image. The
        // button is hidden 5000 ms later, and a tap goes to VideoDetailsClickListener before the
        // tab's badge is cleared.
        val isLiveEngagementVisible = _detailsBinding?.liveEngagementButton?.visibility == View.VISIBLE

        if (Device.isTablet && isInFullscreen && !isLiveEngagementVisible) {
            val drawableResId = when (tab) {
                is VideoDetailTab.PollsTab -> {
                    if (VHXApplication.getPreferences().getUseLightTheme()) {
                        R.drawable.ic_polls_chart_light
                    } else {
                        R.drawable.ic_polls_chart
                    }
                }
                is VideoDetailTab.QnATab -> {
                    if (VHXApplication.getPreferences().getUseLightTheme()) {
                        R.drawable.ic_player_tab_qna_light
                    } else {
                        R.drawable.ic_player_tab_qna
                    }
                }
                is VideoDetailTab.LiveChatTab -> {
                    if (VHXApplication.getPreferences().getUseLightTheme()) {
                        com.valrebex.android.floatingtablayout.R.drawable.ic_player_tab_live_chat_light
                    } else {
                        com.valrebex.android.floatingtablayout.R.drawable.ic_player_tab_live_chat
                    }
                }
                else -> {
                    0
                }
            }

            context?.let {
                val drawable = if (drawableResId == 0) null else AppCompatResources.getDrawable(it, drawableResId)
                _detailsBinding?.liveEngagementButton?.apply {
                    setImageDrawable(drawable)
                    visibility = View.VISIBLE
                    postDelayed(HideViewRunnable(this), 5000L)
                    onClick {
                        VideoDetailsClickListener(this, 800L, this@VideoDetailsFragment, tab, this).onClick(it)
                        when (tab) {
                            is VideoDetailTab.PollsTab -> {
                                removeTabNotificationIcon()
                            }
                            is VideoDetailTab.LiveChatTab -> {
                                removeTabNotificationIcon()
                            }
                            is VideoDetailTab.QnATab -> {
                                removeTabNotificationIcon()
                            }
                            else -> Unit
                        }
                    }
                }
            }
        }
    }

    /**
     * A tab shows a badge only when it is not the selected one and its state asks for one.
     * Example: tabs settings, chat and Q&A at position 1, with both flags true, give chat false
     * and Q&A true.
     */
    internal fun updateTabsNotificationIcon(videoTabs: List<VideoDetailTab>, currentPosition: Int) {
        videoTabs.forEachIndexed { index, tab ->
            when (tab) {
                is VideoDetailTab.PollsTab -> {
                    tab.showNotificationIcon = index != currentPosition && _pollsTabState.value?.showNotificationIcon == true
                }
                is VideoDetailTab.LiveChatTab -> {
                    tab.showNotificationIcon = index != currentPosition && _liveChatTabState.value?.showNotificationIcon == true
                }
                is VideoDetailTab.QnATab -> {
                    tab.showNotificationIcon = index != currentPosition && _qNaTabState.value?.showNotificationIcon == true
                }
                is VideoDetailTab.CommentsTab -> {
                    tab.showNotificationIcon = index != currentPosition && _commentsTabState.value?.showNotificationIcon == true
                }
                else -> Unit
            }
        }
    }


    /**
     * Clears an archived poll only when the user isn't looking at the polls tab. The size check
     * guards against a position past the end of the tab list.
     */
    internal fun removePollsTabIfNotActive() {
        (_detailsBinding?.viewPager?.adapter as? VideoPagerAdapter)?.let { presentedAdapter ->
            _detailsBinding?.viewPager?.let { viewPager ->
                val tabList = presentedAdapter.currentList
                if (tabList.size > viewPager.currentItem) {
                    val currentTab = tabList[viewPager.currentItem]

                    val pollState = model.pollState.value
                    if (pollState?.state == Poll.STATE_ARCHIVED && currentTab !is VideoDetailTab.PollsTab) {
                        model.clearPollState()
                    }
                }
            }
        }
    }

    /**
     * A closed chat is dropped, and its tab removed, only when another tab is selected.
     */
    internal fun removeChatTabIfNotActive() {
        (_detailsBinding?.viewPager?.adapter as? VideoPagerAdapter)?.let { presentedAdapter ->
            _detailsBinding?.viewPager?.let { viewPager ->
                val tabList = presentedAdapter.currentList
                if (tabList.size > viewPager.currentItem) {
                    val currentTab = tabList[viewPager.currentItem]
                    val isChatClosed = _liveChatTabState.value?.isClosed ?: false
                    if (currentTab !is VideoDetailTab.LiveChatTab && isChatClosed) {
                        _liveChatTabState.value = null
                    }
                }
            }
        }
    }

    /**
     * The Q&A query runs on the IO dispatcher, against the tab captured before it starts. If none
     * is found, a Q&A tab on screen stays but is marked closed, and otherwise the tab is removed.
     * If Q&A is found, the state is left alone.
     */
    internal fun removeQnATabIfNotActive() {
        (_detailsBinding?.viewPager?.adapter as? VideoPagerAdapter)?.let { presentedAdapter ->
            _detailsBinding?.viewPager?.let { viewPager ->
                val tabList = presentedAdapter.currentList
                if (tabList.size > viewPager.currentItem) {
                    val currentTab = tabList[viewPager.currentItem]

                    lifecycleScope.launch(Dispatchers.IO) {
                        val qNA = model.qNaController.value?.getQnA()
                        if (qNA == null) {
                            _qNaTabState.value = if (currentTab is VideoDetailTab.QnATab) {
                                _qNaTabState.value?.copy(isClosed = true)
                            } else {
                                null
                            }
                        }
                    }
                }
            }
        }
    }

    private fun initSideBarAnimationForTablet() {
        // Side-bar layout for a tablet in landscape at view creation. The main-dispatcher
        // coroutine runs after onViewCreated has set constraints.
        if (Device.isTablet() && isInLandscape) {
            CoroutineScope(Dispatchers.Main).launch { enterSideLayout() }
        }
    }

    /**
     * The comments tab checks access control directly. Live chat and Q&A use
     * hasPermissionToInteract, which lets anyone in when registration is not required.
     */
    private fun updateCommentsPermission() {
        _commentsTabState.value = _commentsTabState.value?.copy(
            hasPermissionToComment = model.videoContext.value?.let { AccessController.canComment(it) } ?: false
        )
        _liveChatTabState.value = _liveChatTabState.value?.copy(
            hasPermissionToComment = hasPermissionToInteract()
        )
        _qNaTabState.value = _qNaTabState.value?.copy(
            hasPermissionToComment = hasPermissionToInteract()
        )
    }

    override fun onStart() {
          

        playbackControlGlue.addMediaRouteCallback(4)
          

        super.onStart()
    }

    override fun onResume() {
        super.onResume()
          
        getHomeActivity()?.let {
            // The activity's cast playlist is emptied while this fragment is resumed, and onPause
            // refills it when a cast device is connected.
            it.castPlaylist = listOf()
            it.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
              
            // Coming back from picture-in-picture in fullscreen, the system bars are hidden again.
            if (isInFullscreen && inPipModeOrJustLeft) {
                setSystemBarsVisible(false)
            }
        }
          

        // Check if Rotation is allowed while casting or not
        if (!allowRotationWhenCasting) {
            // Now take consideration of casting also
            val isCasting = playbackControlGlue.playerAdapter.isCasting

            // Disable the Orientation listener if we are currently casting
            if (isCasting) {
                // On non-tablets, casting keeps the orientation listener off and skips the rest of
                // this method.
                orientationManager.disable()
                return
            }
        }

        // Trailers do not resume the orientation listener.
        if (!isTrailer) {
            context?.let { orientationManager.onResume(it) }
        }
      
    }

    override fun onPause() {
          
        super.onPause()
        // The screen is kept on only while the fragment is resumed.
        activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        VHXApplication.castManager?.let {
            if (it.isConnected) {
                // With a connected cast session, the activity gets the current playlist, or an
                // empty list if there is none.
                getHomeActivity()?.castPlaylist = this.model.playlist.value ?: emptyList()
            }
        }

        itemActionDialog?.dismiss()
        dismissPlaybackSettingsDialog()
        dismissSubtitlesDialog()

        // The model saves the play state on every pause.
        model.savePlayState()

        context?.let { orientationManager.onPause(it) }

        closeCommentDetailFragmentIfOpen()
      
          

    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // While hidden the observer is removed, so a hidden fragment does not act on gate answers.
        if (hidden) {
            ParentalGateInteractor.answerResultLiveData.removeObserver(answerResultObserver)
        } else {
            ParentalGateInteractor.answerResultLiveData.observe(viewLifecycleOwner, answerResultObserver)
        }
    }

    override fun onStop() {
          
        playbackControlGlue.addMediaRouteCallback()
          
        // Whether the player was playing at stop is kept as playbackRequested, which the
        // interactor in onVideoLoaded reads.
        model.playbackRequested = VHXApplication.player.isPlaying
          
        super.onStop()
    }

    override fun onDestroyView() {
          
          
        super.onDestroyView()

        // Pending fade messages are dropped, so none runs against a destroyed view.
        handler.removeCallbacksAndMessages(null)

        VHXApplication.castManager?.removeCastManagerListener(castManagerListener)

        // Player
        VHXApplication.player.removeVideoPlayerListener(videoPlayerListener)
        // The glue came from the model and outlives the view, so here its listeners are detached
        // from the shared player and it is unbound from the player view.
        VHXApplication.player.removeVideoPlayerListener(playbackControlGlue.getPlayerEventListener())
        VHXApplication.player.removeVideoPlayerAdListener(playbackControlGlue.getPlayerAdEventListener())
        playbackControlGlue.release()
        playbackControlGlue.setupPlayerView(null)
          

        // Picture in Picture
        getHomeActivity()?.updatePipParams()
          

          

          

        playbackControlGlue.removeMediaRouteCallback()

          
        // The bindings are cleared only after the glue no longer holds the player view.
        _detailsBinding = null
        _playerBinding = null

        // The model stops calling UI actions until the next onViewCreated.
        model.setUiActions(null)
    }

    override fun onDestroy() {
        super.onDestroy()
        LiveEngagementFirebaseProvider.clearEventListeners()
        // Leaving the screen leaves the live event's room.
        LiveEngagementFirebaseProvider.disconnect()
        // Registered in onCreate, so they stay while the view is recreated.
        getHomeActivity()?.removeOnTryAgainListener()
        getHomeActivity()?.unregisterBluetoothMediaSessionHandler(bluetoothMediaSessionHandler)
    }

    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean) {
          

        super.onPictureInPictureModeChanged(isInPictureInPictureMode)


        // The glue hears of the change before the layout reacts.
        playbackControlGlue.notifyPictureInPictureModeChanged(isInPictureInPictureMode)

        when {
            // A fragment at CREATED, that is stopped or not yet started, leaves fullscreen
            // synchronously and drops the receiver.
            lifecycle.currentState == Lifecycle.State.CREATED -> {
                exitFullscreenLayout(true)
                unregisterPipReceiver()
            }

            // The receiver is registered as not exported from API level TIRAMISU on, and the
            // settings dialog is closed.
            isInPictureInPictureMode -> {
                // Register receiver for RemoteAction
                activity?.registerReceiver(
                    pipActionsReceiver,
                    IntentFilter("media_control"),
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) Context.RECEIVER_NOT_EXPORTED else 0
                )
                dismissPlaybackSettingsDialog()
            }

            else -> {
                // The exit time opens the 200 ms window of inPipModeOrJustLeft.
                leftPipTimeMillis = System.currentTimeMillis()
                unregisterPipReceiver()
            }
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // In picture-in-picture the layout must be fullscreen, and it switches synchronously.
        // Portrait leaves fullscreen unless the player is collapsed. Any other orientation,
        // outside the picture-in-picture window and not collapsed, enters the side bar on a tablet
        // not already fullscreen, and fullscreen otherwise.
        when {
            isInPictureInPictureMode -> {
                if (!isInFullscreen) {
                    enterFullscreenLayout(async = false)
                }
            }
            newConfig.orientation == Configuration.ORIENTATION_PORTRAIT -> {
                if (!constraints.isCollapsed) {
                    exitFullscreenLayout()
                }
            }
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
            // Tablets pass the new orientation to the glue, and their rows show progress only in
            // landscape.
            playbackControlGlue.notifyOrientationStateChanged(isInLandscape = isInLandscape)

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
        // Does nothing once detached from the activity.
        val activity = activity ?: return
        activity.requestedOrientation = orientation
    }

    private fun enterFullscreenLayout(async: Boolean = true) {
        val schedulers = AndroidSchedulers.mainThread()
        // By default this call reposts itself with async = false on the main thread, so the work
        // runs after the current message. Callers that need the layout at once pass false.
        if (async) {
            schedulers.scheduleDirect { enterFullscreenLayout(async = false) }
            return
        }

        // Fullscreen crops the thumbnail and pads the controls and the close button with the
        // fullscreen dimensions.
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

        // Outside picture-in-picture, the activity is held in landscape and follows the sensor
        // between the two landscape sides.
        setOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE)
    }

    internal fun enterSideLayout(async: Boolean = true) {

        // Pending player transitions end at once, even on the call that only reposts.
        TransitionManager.endTransitions(playerBinding.playerView as ViewGroup)
        val schedulers = AndroidSchedulers.mainThread()
        if (async) {
            schedulers.scheduleDirect { enterSideLayout(async = false) }
            return
        }

        // The side bar fits the thumbnail and removes the fullscreen padding.
        playerBinding.playerView.videoThumbnail.scaleType = ImageView.ScaleType.FIT_CENTER

        playerBinding.playerView.controlsContainer.setPadding(0, 0, 0, 0)
        playerBinding.videoCloseButtonContainer.setPadding(0, 0, 0, 0)

        setSystemBarsVisible(forceVisible = true)

        // The side-bar constraints wait for the player view's next post, while the orientation is
        // undone right away.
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

        // The expanded layout restores the app background under the info section, drops the
        // padding and shows the bars.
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
        // Without an insets controller for the root, nothing changes.
        val windowInsetsController = ViewCompat.getWindowInsetsController(detailsBinding.root) ?: return

        // Configure the behavior of the hidden system bars.
        windowInsetsController.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE

        if (forceVisible) {
            windowInsetsController.show(WindowInsetsCompat.Type.systemBars())
        } else {
            // Before API level R, hiding uses the deprecated immersive-sticky flags and the
            // fullscreen window flag. Showing goes through the controller at every level.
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

    override fun onBackPressed(): Boolean {
        // Returns true when back was consumed here, and false to let the host handle it.
        // Fullscreen restores the orientation and bars and consumes back, except for a trailer. A
        // collapsed player expands, and an open comment detail is popped with both lists reloaded.
        // Otherwise model.skipPrevious is tried; if it returns false, search is refreshed,
        // listeners hear DISMISSED and back goes to the host.
        if (isInFullscreen) {
            orientationManager.undoOrientationChanges()
            setSystemBarsVisible(forceVisible = true)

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
        // The unchecked cast yields null when no context is loaded.
        @Suppress("UNCHECKED_CAST")
        val itemContext = model.videoContext.value as? ItemContext<OttVideo>
        return itemContext?.parent
    }

    private fun stopPlaybackControlsFadeTimer() {
        // Stops any pending HUD fade and leaves the HUD as it is.
        handler.removeMessages(MSG_CONTROLS_FADE_OUT)
    }

    private fun startPlaybackControlsFadeTimer(fadeOutTimeout: Int) {
        // Restarts the countdown. With 0 the HUD hides on the next main-loop pass, with 3000 three
        // seconds later, unless seeking or casting at that moment.
        handler.removeMessages(MSG_CONTROLS_FADE_OUT)
        handler.sendEmptyMessageDelayed(MSG_CONTROLS_FADE_OUT, fadeOutTimeout.toLong())
    }

    private fun unregisterPipReceiver() {
        // Unregistering a receiver that isn't registered throws IllegalArgumentException, which is
        // expected here; other errors are logged.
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

    /** The host's mini-player: the player shrinks to its collapsed bar over a screen opened from here. */
    fun collapse() {
        // Fullscreen is left synchronously, so the collapsed constraints are applied last.
        if (isInFullscreen) exitFullscreenLayout(async = false)
        constraints.applyConstraints(detailsBinding.videoDetailContainer, VideoDetailConstraints.State.COLLAPSED)
        notifyUiStateChangeToChildFragments(VideoDetailUiStateListener.UiState.COLLAPSED)
    }

    /** Back from the mini-player to the whole screen. */
    fun expand() = videoDetailsUiActions.expand()

    private fun setupCollapsedDetailsViews() {
        // On the collapsed bar, the close button dismisses and releases the player, and the
        // thumbnail or info area expands it.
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
        // The glue comes from the model, is wired to the shared player and the new view, and is
        // stored in the field last.
        val playbackControlGlue = model.getPlaybackControlGlue()

        VHXApplication.player.apply {
            addVideoPlayerListener(playbackControlGlue.playerEventListener)
            addVideoPlayerAdListener(playbackControlGlue.playerAdEventListener)
        }

        val videoContainer = playerBinding.playerView.videoContainer
        playbackControlGlue.setupPlayerView(videoContainer)
        playbackControlGlue.setUpMediaRouteButton(playerBinding.playerView.castMediaButton)
        // Player buttons map to actions here. Skips first close any comment detail and hide the
        // keyboard.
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

                // The side-bar button toggles between the side bar and fullscreen.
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

        this.playbackControlGlue = playbackControlGlue
    }

    private fun onFullscreenButtonClicked() {
        // When not fullscreen, it enters fullscreen. When fullscreen on a tablet in landscape, it
        // goes to the side bar; otherwise it goes back to the expanded layout.
        when {
            !isInFullscreen -> enterFullscreenLayout()
            Device.isTablet() && isInLandscape -> enterSideLayout()
            else -> exitFullscreenLayout()
        }
    }

    private fun showPlaybackSettingsDialog() {
        PlaybackPreferencesDialog().show(
            childFragmentManager,
            PLAYBACK_SETTINGS_DIALOG
        )
        // In fullscreen, the system bars are hidden again 200 ms after the dialog opens.
        hideFullScreenSystemBarWithDelay()
    }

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

    //region Comment Box

    private fun closeCommentFragmentAndHideSoftKeyboard() {
        lifecycleScope.launch(Dispatchers.Main) {
            findViewById<CommentBox>(R.id.comment_box)?.hideKeyboard()

            // Fall back to the first tab when no comment detail was open.
            if (!closeCommentDetailFragmentIfOpen()) {
                detailsBinding.viewPager.currentItem = 0
            }
        }
    }

    //endregion

    //region Subtitles

    private fun showSubtitleDialog() {
        SubtitlesDialog().show(childFragmentManager, SUBTITLES_DIALOG_TAG)
        hideFullScreenSystemBarWithDelay()
    }

    private fun dismissSubtitlesDialog() {
        (childFragmentManager.findFragmentByTag(SUBTITLES_DIALOG_TAG) as? SubtitlesDialog)?.dismiss()
    }

    //endregion

    //region Error Handling/UI

    internal fun handleError(error: VHXPlayerService.Reason) {

        // Each player error has its own response. A missing file offers to download again or to
        // stop the download, and a concurrent-limit error publishes a fragment result. Offline
        // unavailability stays silent, and an unauthorized error goes to the model. A missing
        // video in a product context asks for purchase, and otherwise shows a toast and goes back.
        // Unknown errors show their message, and an unsupported DRM license shows its dialog.
        when (error) {
            VHXPlayerService.Reason.FileNotFound -> {
                showFileNotFoundError(
                    fragment = this@VideoDetailsFragment,
                    positiveAction = {
                        model.videoContext.value?.item?.id?.let { videoId ->
                            DLManager.download(videoId = videoId)
                        }
                    },
                    negativeAction = {
                        model.videoContext.value?.item?.id?.let { videoId ->
                            DLManager.stop(videoId = videoId)
                        }
                    }
                )
            }

            is VHXPlayerService.Reason.ConcurrentLimitExceeded -> {
                showConcurrentViewingDialog(error.errorResponse)
            }

            VHXPlayerService.Reason.OfflinePlaybackUnavailable -> {
                // Don't surface an error message to the user.
            }

            is VHXPlayerService.Reason.Unauthorized -> {
                model.onWatchAccessDenied()
            }

            VHXPlayerService.Reason.VideoNotFound -> {
                if (getContextParent() is ContextParent.Product) {
                    model.videoContext.value?.let { videoContext ->
                        videoDetailsUiActions.onAccessDenied(
                            result = AccessResult.AccessDenied.RequiresPurchase(
                                context = videoContext
                            )
                        )
                    }
                } else {
                    VHXApplication.showToast(stringResourceId = R.string.video_player_playback_generic_message_error)
                    activity?.onBackPressed()
                }
            }

            VHXPlayerService.Reason.Unknown -> {
                VHXApplication.showToast(error.message.toString())
            }

            VHXPlayerService.Reason.UnsupportedDrmLicense -> {
                showUnsupportedDrmError(fragment = this)
            }
        }
    }

    private fun showConcurrentViewingDialog(errorResponse: ErrorResponse) {
        // Orientation is restored, and, except for trailers, the shared player's video player is
        // removed. Then the result bundle is published with the action, video id, trailer flag and
        // this fragment's tag; the device limit is added only when the error carries one.
        orientationManager.undoOrientationChanges()
        if (!isTrailer) {
            VHXApplication.player.removeVideoPlayer()
        }

        val bundle = bundleOf(
            CONCURRENT_VIEW_ACTION_KEY to CONCURRENT_VIEW_ALTERNATIVE_ACTION,
            CONCURRENT_VIEW_VIDEO_ID_KEY to model.videoContext.value?.item?.id,
            IS_TRAILER_KEY to isTrailer,
            SOURCE_KEY to tag
        )
        errorResponse.details?.limit?.let { limit ->
            bundle.putInt(CONCURRENT_VIEW_ALTERNATIVE_ACTION, limit)
        }

        // Delivered to the listener registered for CONCURRENT_VIEW_REQUEST on this fragment's
        // parent FragmentManager.
        setFragmentResult(CONCURRENT_VIEW_REQUEST, bundle)
    }

    //endregion

    //region Comments

    private fun updateCommentsViewIsPostingState(isPosting: Boolean) {
        // All three comment-like tabs share the posting flag.
        _commentsTabState.value = _commentsTabState.value?.copy(isPosting = isPosting)
        _liveChatTabState.value = _liveChatTabState.value?.copy(isPosting = isPosting)
        _qNaTabState.value = _qNaTabState.value?.copy(isPosting = isPosting)
    }

    internal fun onCommentsViewAction(action: CommentsView.CommentsAction) {
        when (action) {
            is CommentsView.CommentsAction.Post -> {
                // The tabs show as posting until the controller reports back. Only a success
                // reloads the comment list.
                updateCommentsViewIsPostingState(isPosting = true)

                model.commentsController.value?.post(content = action.content) { result ->
                    updateCommentsViewIsPostingState(isPosting = false)

                    when (result) {
                        is CommentsController.Result.Failed -> {
                            videoDetailsUiActions.showPostCommentErrorMessage(reason = result.reason)
                        }

                        CommentsController.Result.NeedPermission -> {
                            model.onCommentAccessDenied()
                        }

                        CommentsController.Result.Success -> {
                            commentsPagingAdapter?.refresh()
                        }
                    }
                }
            }

            is CommentsView.CommentsAction.RequestPermission -> model.onCommentAccessDenied()

            is CommentsView.CommentsAction.OnSortAction -> {
                // Handled in Q/A.
            }

            is CommentsView.CommentsAction.RequestUserName -> {
                // Handled in Live Chat.
            }

            is CommentsView.CommentsAction.Dismiss -> {
                // Not implemented.
            }
        }
    }

    //endregion

    //region Polls

    internal fun onPollsAdapterAction(action: PollsView.PollsAction) {
        when (action) {
            is PollsView.PollsAction.OnItemSelected -> {
                // Defined locally, so it runs only after the membership and user-name checks
                // below.
                fun postAnswer(action: PollsView.PollsAction.OnItemSelected) {
                    model.pollsController.value?.post(
                        index = action.index
                    ) { result ->
                        when (result) {
                            PollsController.Result.Success -> {
                                // Before updating the selected poll answer, retrieve the latest
                                // version of the `poll` instance.
                                val poll = model.pollState.value ?: return@post

                                // Remember that the poll has been modified by the user.
                                _pollsTabState.value = _pollsTabState.value?.copy(
                                    isChoiceMade = true
                                )

                                // Make sure to clear the "user selection" from all other options.
                                poll.options?.onEach { it.isSelected = false }

                                // Set the value of the selected poll answer.
                                poll.options?.get(action.index)?.isSelected = true

                                // Notify the polls adapter of the change so as to re-draw the
                                // UI of the selected answer.
                                pollsAdapter?.submitData(poll.options)
                            }

                            else -> {
                                // Any result but success shows a generic error toast and leaves
                                // the selection as it was.
                                VHXApplication.showToast(stringResourceId = R.string.item_details_generic_title_error)
                            }
                        }
                    }
                }

                // Creating a new poll answer prompts the user for a username if they don't
                // already have one.
                val isMember = hasPermissionToInteract()

                when {
                    isMember -> {
                        val userName = VHXApplication.preferences.userNameOrEmpty
                        val hasUserName = userName.isNotEmpty()

                        when {
                            hasUserName -> {
                                postAnswer(action = action)
                            }

                            !hasUserName -> {
                                // Authenticate with username.
                                val target = UserNameInputGateFragment().toNavigationTarget()

                                videoDetailsUiActions.navigateTo(target = target)
                            }
                        }
                    }

                    !isMember -> {
                        try {
                            model.onCommentAccessDenied()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
            }
        }
    }

    //endregion

    //region Live Chat

    internal fun onLiveChatViewAction(action: CommentsView.CommentsAction) {
        when (action) {
            is CommentsView.CommentsAction.Post -> {
                updateCommentsViewIsPostingState(isPosting = true)

                // The posting state is shared with the other tabs. Failures show the reason as a
                // toast, and missing permission goes to the model.
                model.liveChatController.value?.post(content = action.content) { result ->
                    updateCommentsViewIsPostingState(isPosting = false)

                    when (result) {
                        is LiveChatController.Result.Failed -> {
                            videoDetailsUiActions.showPostCommentErrorMessage(reason = result.reason)
                        }

                        LiveChatController.Result.NeedPermission -> {
                            model.onCommentAccessDenied()
                        }

                        LiveChatController.Result.Success -> {
                            // Nothing to do.
                        }
                    }
                }
            }

            is CommentsView.CommentsAction.RequestPermission -> model.onCommentAccessDenied()

            is CommentsView.CommentsAction.RequestUserName -> {
                // Users without a name are sent to the name gate, as in Q&A.
                val target = UserNameInputGateFragment().toNavigationTarget()

                videoDetailsUiActions.navigateTo(target = target)
            }

            is CommentsView.CommentsAction.OnSortAction -> {
                // Handled in Q/A.
            }

            is CommentsView.CommentsAction.Dismiss -> {
                // Not implemented.
            }
        }
    }

    //endregion

    //region QnA

        internal fun onQnAViewAction(action: CommentsView.CommentsAction) {
            when (action) {
                is CommentsView.CommentsAction.Post -> {
                    updateCommentsViewIsPostingState(isPosting = true)

                    // isSubmitted decides whether a success shows the submitted toast. Any other
                    // result shows a generic error.
                    model.qNaController.value?.post(
                        content = action.content,
                        askAnonymously = action.askAnonymously
                    ) { result, isSubmitted ->
                        updateCommentsViewIsPostingState(isPosting = false)

                        when (result) {
                            is QnAController.Result.Success -> {
                                if (isSubmitted) {
                                    VHXApplication.showToast(stringResourceId = R.string.item_details_tabs_qna_question_submitted_text)
                                }
                            }

                            else -> {
                                VHXApplication.showToast(stringResourceId = R.string.item_details_generic_title_error)
                            }
                        }
                    }
                }

                is CommentsView.CommentsAction.RequestPermission -> model.onCommentAccessDenied()

                is CommentsView.CommentsAction.OnSortAction -> {
                    // The sheet opens on the parent fragment manager with the current option
                    // checked. Popular or Newest is stored in QnAController for the whole app and
                    // updates the tab title, and any choice reloads the Q&A list.
                    CommentSortBottomSheetDialog(
                        fragmentManager = parentFragmentManager
                    ).also {
                        it.setSelectedSortOption(selectedSortOption = QnAController.selectedSortOption)

                        it.setItemSelectedListener(onItemSelected = { sortOption ->
                            // Set selected option label.
                            when (sortOption) {
                                CommentSortBottomSheetDialog.SortOption.Popular -> {
                                    QnAController.selectedSortOption = CommentSortBottomSheetDialog.ItemOption.POPULAR
                                    _qNaTabState.value = _qNaTabState.value?.copy(
                                        sortListTitle = CommentSortBottomSheetDialog.ItemOption.POPULAR.label
                                    )
                                }
                                CommentSortBottomSheetDialog.SortOption.Newest -> {
                                    QnAController.selectedSortOption = CommentSortBottomSheetDialog.ItemOption.NEWEST
                                    _qNaTabState.value = _qNaTabState.value?.copy(
                                        sortListTitle = CommentSortBottomSheetDialog.ItemOption.NEWEST.label
                                    )
                                }
                                CommentSortBottomSheetDialog.SortOption.Oldest -> { /* Nothing to do. */ }
                            }

                            // Fetch new page with selected sort option.
                            model.invalidateQnA()
                        })
                    }.show()
                }

                is CommentsView.CommentsAction.RequestUserName -> {
                    val target = UserNameInputGateFragment().toNavigationTarget()

                    videoDetailsUiActions.navigateTo(target = target)
                }

                is CommentsView.CommentsAction.Dismiss -> {
                    // Not implemented.
                }
            }
        }


    /**
     * Send a screen event for the video on analytics.
     * ContextParent is found using [VideoDetailsFragment.getContextParent] or, if that is null, a fallback of
     * ContextParent.Product from the video's first unlocked product id or else its first product id.
     */
    internal fun sendScreenEvent(video: OttVideo) {
        // Use existing ContextParent value if available
        var contextParent = getContextParent()

        // Else ContextParent.Product from video (if available)
        if (contextParent == null) {
            // Example: with products 5 and 7 and only 7 unlocked, the parent is Product(7); with
            // none unlocked it is Product(5); with no products it stays null.
            contextParent = video.firstUnlockedProductId()?.let { ContextParent.Product(it) }
                ?: video.productIds?.firstOrNull()?.let { ContextParent.Product(it) }
        }

        AnalyticsClient.sendScreenEvent(
            Screen.VIDEO_MOBILE,
            video.id,
            AnalyticsItemType.Video,
            contextParent
        )
    }

    /**
     * Find a product id that is marked as unlocked
     *
     * @return the first unlocked product id of the video, or null if there is none
     */
    private fun OttVideo.firstUnlockedProductId(): Long? {
        val productIds = productIds ?: return null
        for (productId in productIds) {
            if (AccessController.isProductUnlocked(productId)) {
                return productId
            }
        }
        return null
    }

    /**
     * Convenience function for notifying all the children of VideoDetailFragment that
     * the UI state has changed to [currentState]
     */
    private fun notifyUiStateChangeToChildFragments(currentState: VideoDetailUiStateListener.UiState) {
        (activity?.supportFragmentManager?.fragments.orEmpty() +
                // Fragments of the activity are notified first and then
                // children of this Fragment.
                childFragmentManager.fragments)
            .filterIsInstance<VideoDetailUiStateListener>()
            .forEach { it.onVideoDetailUiStateChanged(currentState) }
    }





    ///////////////////////////////////////////////////////
    // Load Video
    ///////////////////////////////////////////////////////

    fun loadVideoFromBundle(args: Bundle) {
        // Deferred until the fragment is started. The given arguments replace the old ones first,
        // so later reads such as isTrailer see them. An id absent from the bundle reads 0, so a
        // live-event bundle has a live id set and a video id of 0.
        lifecycleScope.launchWhenStarted {
            this@VideoDetailsFragment.arguments = args

            val liveEventIdExtra = requireArguments().getLong(LIVE_EVENT_ID_EXTRA)
            val videoId = requireArguments().getLong(VIDEO_ID_EXTRA)
            val isOpenOnly = requireArguments().getBoolean("isOpenOnly")
            // -1 or below means no resume time, which gives null.
            val resumeTime = requireArguments().getLong("resumeTime").takeIf { it > -1 }
            val loadedVideoId = model.videoContext.value?.item?.id

            when {
                // A live event is loaded when its id is set and differs from what is loaded, and a
                // video when its id differs. The same video restarts at the current position.
                // Example: with video 42 loaded, a bundle for video 42 restarts it, and one for
                // video 43 loads 43.
                liveEventIdExtra != 0L && (loadedVideoId == null || liveEventIdExtra != loadedVideoId) -> {
                    model.loadLiveEvent(liveEventIdExtra)
                }
                loadedVideoId == null || videoId != loadedVideoId -> {
                    playbackControlGlue.deepLinkParameters = DeepLinkHelper.DeepLinkParameters(
                        isOpenOnly,
                        resumeTime
                    )
                    // Open-only deep links load without autoplay; otherwise the model's default
                    // applies.
                    if (isOpenOnly) model.loadVideo(videoId, false) else model.loadVideo(videoId)
                }
                else -> {
                    model.restartPlayback(playbackControlGlue.playerAdapter.currentPosition)
                }
            }
            // A collapsed player is expanded, with animate set to whether the loaded item is the
            // requested video id.
            if (constraints.isCollapsed) videoDetailsUiActions.expand(model.videoContext.value?.item?.id == videoId)
        }
    }

    /**
     * Remove the Comment Detail view if it is open.
     *
     * @return true if CommentDetail fragment was found else false
     */
    private fun closeCommentDetailFragmentIfOpen(): Boolean {
        // popBackStackImmediate returns true when the entry named for the comment detail was
        // popped, together with any entries above it. After state is saved it throws, which here
        // counts as nothing closed.
        return try {
            childFragmentManager.popBackStackImmediate(
                "tv.vhx.comment.CommentDetailFragment",
                FragmentManager.POP_BACK_STACK_INCLUSIVE
            )
        } catch (exception: IllegalStateException) {
            debugLog("Attempting to popBackStackImmediate() after onSaveInstanceState()")
            exception.printStackTrace()
            false
        }
    }
}
