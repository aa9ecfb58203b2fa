package tv.vhx.video

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.transition.Fade
import androidx.transition.Transition
import androidx.transition.TransitionManager
import androidx.transition.TransitionSet
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.GenericTypeIndicator
import com.google.firebase.database.ValueEventListener
import com.valrebex.player.chromecast.SimpleCastManagerListener
import com.valrebex.player.core.SimpleVimeoVideoPlayerListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import tv.vhx.BaseFragment
import tv.vhx.VHXApplication
import tv.vhx.api.models.collection.ThumbnailType
import tv.vhx.api.models.item.extractRealItem
import tv.vhx.api.models.live.BannedUser
import tv.vhx.api.models.live.LiveChatMessage
import tv.vhx.api.models.live.LiveEngagementFirebaseProvider
import tv.vhx.api.models.live.LiveEvent
import tv.vhx.api.models.live.Poll
import tv.vhx.api.models.live.QnA
import tv.vhx.api.models.video.isLiveEventLatest
import tv.vhx.comment.CommentOptionsListener
import tv.vhx.comment.CommentsPagingAdapter
import tv.vhx.comment.PollsResultAdapter
import tv.vhx.controllers.CommentsController
import tv.vhx.controllers.access.AccessResult
import tv.vhx.extension.isInPictureInPictureMode
import tv.vhx.interactors.parentalgate.ParentalGateInteractor
import tv.vhx.interactors.player.ShouldPlayInteractor
import tv.vhx.ui.item.ContextParent
import tv.vhx.ui.item.action.CallToAction
import tv.vhx.ui.item.listing.ItemDetailsAdapter
import tv.vhx.ui.item.listing.ItemViewType
import tv.vhx.ui.item.listing.ItemsListAction
import tv.vhx.ui.item.listing.ItemsPagingAdapter
import tv.vhx.ui.item.listing.header.ItemsListHeader
import tv.vhx.util.Device
import tv.vhx.video.playback.PlayerControlInterface
import tv.vhx.video.playback.PlayerMediaSessionHandler
import tv.vhx.video.player.PlaybackControlGlue
import tv.vhx.video.player.PlayerAdapter
import tv.vhx.video.player.PlayerView

class VideoDetailsFragment : BaseFragment() {

    val model: VideoDetailsViewModel by viewModels {
        // Needs "contextParent" and "isTrailer" arguments; requireArguments throws when the
        // fragment has none.
        VideoDetailsViewModel.Factory(requireArguments().getParcelable<ContextParent>("contextParent"), requireArguments().getBoolean("isTrailer"))
    }

    private var liveChatControllerJob: Job? = null
    private var isChatActive: Boolean? = null

    /**
     * Read once when the fragment is constructed.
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

    val playerViewStateObserver: (PlayerView.State) -> Unit = { state ->
        when (state.playbackState) {
            PlayerView.PlaybackState.PLAYING -> {
                if (playbackControlGlue.isSeeking) {
                    stopPlaybackControlsFadeTimer()
                } else if (state.showHUD) {
                    // message 1 hides the controls
                    if (!handler.hasMessages(1)) {
                        startPlaybackControlsFadeTimer(3000)
                        // Update the PiP params
                        getHomeActivity()?.updatePipParams()
                    }
                }
            }
            else -> {
                getHomeActivity()?.updatePipParams()
                stopPlaybackControlsFadeTimer()

                // While not playing, the controls are forced visible unless in picture-in-picture,
                // already shown, or an error is being displayed.
                if (!playbackControlGlue.isInPictureInPictureMode && (!state.showHUD && state.error == null)) {
                    playbackControlGlue.showControls()
                }
            }
        }
        if (!getInPipModeOrJustLeft() && state.upNextProgress <= 0f) {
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

    private val commentOptionsListener = object : CommentOptionsListener {
        override fun getFragment(): Fragment = this@VideoDetailsFragment
        override fun getCommentsController(): CommentsController? = model.commentsController.value
        override fun refreshComments() {
            // Both adapters are refreshed since either comments or live chat may be the visible
            // tab.
            getCommentsPagingAdapter()?.refresh()
            getLiveChatPagingAdapter()?.refresh()
        }

        override fun updateBlockedUsers() = model.updateBlockedUsers()
    }

    private val answerResultObserver: Observer<ParentalGateInteractor.AnswerResult> = Observer { answerResult ->
        if (answerResult.isCorrect) {
            // The follow-up action is read now, before the gate closes, and used in the callback
            // below.
            val thenAction = model.shouldOpenParentalGateLiveData.value?.second
            answerResult.eventName.run {
                when (this) {
                    // The event name is matched against the simple class name of RequiresPurchase.
                    AccessResult.AccessDenied.RequiresPurchase::class.java.simpleName -> {
                        ParentalGateInteractor.executeActionAfterParentalGateIsClosed(
                            parentFragmentManager
                        ) {
                            // Without a video context there is nothing to show in the purchase dialog
                            val accessDenied = AccessResult.AccessDenied.RequiresPurchase(
                                videoContext = model.videoContext.value ?: return@executeActionAfterParentalGateIsClosed
                            )

                            // Views are resolved off the main thread, and the dialog is shown back
                            // on Main.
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
                            when (thenAction) {
                                is CallToAction.AddToWatchlist -> addToWatchlist()
                                is CallToAction.WatchNext -> WatchNowHandler.runAction(
                                    parent = this@VideoDetailsFragment,
                                    action = thenAction
                                )
                                is CallToAction.None -> shouldOpenParentalGate()
                                else -> {
                                    // Rewatch is matched by actionId rather than by type.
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


    private val handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(message: Message) {
            // Controls stay up while seeking or casting even when message 1 arrives.
            val hudShouldHide = playbackControlGlue.run { !isSeeking && !playerAdapter.isCasting }

            if (message.what == 1 && hudShouldHide) {
                playbackControlGlue.hideControls()
            }
        }
    }

    internal lateinit var playbackControlGlue: PlaybackControlGlue

    private val videoPlayerListener: SimpleVimeoVideoPlayerListener = object : SimpleVimeoVideoPlayerListener {
        override fun onVideoLoaded() {
            // Only a load that finishes while the fragment is not resumed, not in
            // picture-in-picture and not casting can be paused here. The pause happens only if
            // ShouldPlayInteractor refuses playback.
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

        override fun onVideoPlayerFinished() {
            dismissSubtitlesDialog()

            // Continuous playback counts only when the preference is on and the playlist has
            // items.
            val isContinuousPlaybackActive =
                VHXApplication.getPreferences().continuousPlayback && !model.playlist.value.isNullOrEmpty()

            // Fullscreen is left only when no next item will play and the player is not in
            // picture-in-picture.
            if (isInFullscreen() && !isInPictureInPictureMode && !isContinuousPlaybackActive) {
                activity?.onBackPressed()
            }
        }
    }

    private val castManagerListener: SimpleCastManagerListener = object : SimpleCastManagerListener {
        override fun onSessionStarting() {
            // Tablets keep rotation and just leave the fullscreen layout. Phones disable the
            // orientation manager and lock to portrait.
            if (allowRotationWhenCasting) {
                exitFullscreenLayout()
            } else {
                orientationManager.disable()
                setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
            }
        }

        fun resumeOrientationManager() {
            // On phones, trailers never get the orientation manager back after casting.
            if (!isTrailer() || Device.isTablet()) {
                context?.let { orientationManager.onResume(it) }
            }
        }

        override fun onSessionStarted() {
            // While casting the controls stay visible; the handler also refuses to hide them then.
            stopPlaybackControlsFadeTimer()
            playbackControlGlue.showControls()

            super.onSessionStarted()
        }

        override fun onSessionStartFailed() {
            // A failed cast session restores the normal 3000 ms hide timer.
            startPlaybackControlsFadeTimer(3000)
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

    interface OnTryAgainListener {
        fun onTryPlayAgain()
    }

    private val onTryAgainListener: OnTryAgainListener = object : OnTryAgainListener {
        override fun onTryPlayAgain() {
            model.startPlayback()
        }
    }

    /*
           LIVE ENGAGEMENT
       ======================= */

    private val liveChatEventListener = object : LiveEngagementFirebaseProvider.EventListener<LiveChatMessage> {
        // Starts at Long.MAX_VALUE so the first message always goes to the footer. Each later
        // message is compared only with the previous one: createdAt 100 goes to the footer, then
        // 90 to the footer, then 120 to the header.
        var lastCreatedAt = Long.MAX_VALUE
        override fun onChildAdded(data: LiveChatMessage?) {
            data ?: return

            val entry = LiveChatMessage.toLiveChatComment(data)
            val action =
                // Older messages go to the footer, newer ones to the header
                if (data.createdAt < lastCreatedAt) CommentsPagingAdapter.DataActions.InsertItemFooter(entry)
                else CommentsPagingAdapter.DataActions.InsertItemHeader(entry)

            model.onViewEvent(action)
            lastCreatedAt = data.createdAt
        }

        override fun onChildRemoved(data: LiveChatMessage?) {
            data?.let { LiveChatMessage.toLiveChatComment(it) }?.let { entry ->
                model.onViewEvent(CommentsPagingAdapter.DataActions.Remove(entry))
            }
        }

        override fun onChildChanged(data: LiveChatMessage?) {
            // no-op
        }
    }

    private val chatValueEventListener = object : ValueEventListener {
        override fun onDataChange(snapshot: DataSnapshot) {
            // A missing or non-boolean node reads as null and counts as an inactive chat.
            setChatActive(snapshot.getValue(Boolean::class.java) ?: false)
            liveChatControllerJob?.cancel()
            // The previous init job is cancelled first, so each chat on/off change leaves one
            // controller init running. With no live chat tab state the job does nothing.
            liveChatControllerJob = CoroutineScope(Dispatchers.Main).launch {
                _liveChatTabState.value?.let { model.initLiveChatController(this, it) }
            }
        }

        override fun onCancelled(error: DatabaseError) {
            // no-op
        }
    }

    private val pollsValueEventListener = object : ValueEventListener {
        override fun onDataChange(snapshot: DataSnapshot) {
            val pollSession = snapshot.getValue(String::class.java)
            when {
                // A non-null string at this node means a poll session exists.
                pollSession != null -> model.loadPolls()
                else -> removePollsTabIfNotActive()
            }
        }

        override fun onCancelled(error: DatabaseError) {
            // no-op
        }
    }

    private val bannedUsersEventListener = object : ValueEventListener {
        override fun onDataChange(snapshot: DataSnapshot) {
            val userIds = mutableListOf<String>()
            val genericTypeIndicator = object : GenericTypeIndicator<Map<String, BannedUser>>() {}
            // An absent node gives a null map, so an empty list is sent and all bans are cleared.
            // Entries without a userId are skipped.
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

    private val qNaValueEventListener = object : ValueEventListener {
        override fun onDataChange(snapshot: DataSnapshot) {
            // Q&A is available only when this node holds a string.
            val isAvailable = snapshot.getValue(String::class.java) != null
            when {
                !isAvailable -> {
                    removeQnATabIfNotActive()
                }
                // True when the Q&A tab is closed or has no closed flag, and also when there is no
                // tab at all. In that case the tab is dropped (null). Only an open tab triggers
                // invalidateQnA.
                when (_qNaTabState.value?.isClosed) {
                    true, null -> true
                    else -> null
                } == true -> {
                    _qNaTabState.value = null
                }
                else -> model.invalidateQnA()
            }
        }

        override fun onCancelled(error: DatabaseError) {
            // no-op
        }
    }

    private val qNaEventListener = object : LiveEngagementFirebaseProvider.EventListener<QnA> {
        override fun onChildChanged(data: QnA?) {
            // With no Q&A controller yet, one is created before its settings are read. Both
            // branches then update the tab state.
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

        private fun onChildChangedUpdateQnAState() {
            model.qNaController.value?.getSettings { settings ->
                viewLifecycleOwner.lifecycleScope.launch {
                    // Only an existing Q&A tab is updated. isClosed is the inverse of
                    // questionsEnabled.
                    _qNaTabState.value?.let {
                        _qNaTabState.value = it.copy(
                            isClosed = !settings.questionsEnabled,
                            adapter = getLiveChatPagingAdapter()
                        )
                        getLiveChatPagingAdapter()?.searchUsersBanned()
                    }
                }
            }
        }
    }

    private val pollsEventListener = object : LiveEngagementFirebaseProvider.EventListener<Poll> {
        override fun onChildAdded(data: Poll?) {
            // no-op
        }

        override fun onChildChanged(data: Poll?) {
            val currentUserId = LiveEngagementFirebaseProvider.getFirebaseInfo().currentUserId

            // The user's choice is the first option whose votes map holds the current user id. If
            // none matches, the options' isSelected flags are left untouched.
            val selectedPollOption = data?.options?.find { pollAnswer -> pollAnswer.votes?.get(currentUserId) != null }

            selectedPollOption?.run {
                data?.options?.forEach { pollAnswer ->
                    pollAnswer.isSelected = (pollAnswer.id == selectedPollOption.id)
                }
            }

            when (data?.state) {
                "opened" -> {
                    // copy on a null tab state stays null. Without a polls tab nothing is shown,
                    // and the submitData below is skipped.
                    _pollsTabState.value = _pollsTabState.value?.copy(
                        pollTitle = data.question ?: "",
                        pollState = data.state,
                        isPollAnswered = selectedPollOption != null,
                        adapter = getPollsAdapter()
                    )
                    _pollsTabState.value?.adapter?.submitData(data.options)
                }
                "closed" -> {
                    // A closed poll keeps its title and state but swaps to the results adapter.
                    // Poll states other than the three listed are ignored.
                    _pollsTabState.value = _pollsTabState.value?.copy(
                        adapter = pollsResultAdapter
                    )
                    _pollsTabState.value?.adapter?.submitData(data.options)
                }
                "archived" -> {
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
            // Skipping from a media button is allowed only when the player state enables that
            // action.
            if (model.playerViewState.value.actions[PlayerAdapter.Action.SkipNext] == true) {
                playbackControlGlue.skipNext()
            }
        }

        override fun skipPrevious() {
            if (model.playerViewState.value.actions[PlayerAdapter.Action.SkipPrevious] == true) {
                playbackControlGlue.skipPrevious()
            }
        }

        override fun play() {
            // READY restarts at the current position and ENDED starts over. Any other state
            // toggles play or pause, because a single play button can mean either.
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

    private val videoDetailsUiActions = object : VideoDetailsUiActions { }

    val pollsResultAdapter = PollsResultAdapter()

    val itemsDetailsAdapter = ItemDetailsAdapter()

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

    private val _playbackSettingsTabState = MutableStateFlow(
        value = VideoDetailTab.PlaybackSettingsTab.State(
            videoContentState = ItemContentView.State(
                adapter = itemsDetailsAdapter,
                pagingAdapter = itemsPagingAdapter,
                false
            )
        )
    )

    private val _commentsTabState = MutableStateFlow<VideoDetailTab.CommentsTab.State?>(null)

    private val _liveChatTabState = MutableStateFlow<VideoDetailTab.LiveChatTab.State?>(null)

    private val _pollsTabState = MutableStateFlow<VideoDetailTab.PollsTab.State?>(null)

    private val _qNaTabState = MutableStateFlow<VideoDetailTab.QnATab.State?>(null)

    val videoTabsFlow = combine(
        _playbackSettingsTabState,
        _liveChatTabState,
        _pollsTabState,
        _commentsTabState,
        _qNaTabState
    ) { playbackSettingsTabState, liveChatTabState, pollsTabState, commentsTabState, qNaTabState ->
        val liveEvent = model.videoContext.value?.item?.takeIf { it.isLiveEventLatest() }?.let {
            val livestream = it.extractRealItem() as? LiveEvent
            LiveEngagementFirebaseProvider.setLiveEngagementRegistrationRequired(livestream?.liveEngagementRegistrationRequired)
            livestream?.includeLiveEngagement == true
        } == true

        // Live chat exists only for live events that include live engagement.
        val liveChat = takeIf { liveEvent }?.let { liveChatTabState?.let { VideoDetailTab.LiveChatTab(it) } }
        val comments = when {
            // `&&` binds tighter than `||`: the comments tab shows for any non-live item, or when
            // chat is known inactive (`== false`, so unknown does not count) and the chat tab is
            // not closed. Otherwise the live chat tab is used, which may itself be null.
            liveEvent.not() || isChatActive() == false && liveChat?.state?.isClosed != true-> commentsTabState?.let { VideoDetailTab.CommentsTab(it) }
            else -> liveChat
        }

        // Playback settings is always first, then comments or chat, Q&A and polls. Null tabs are
        // dropped.
        listOfNotNull(
            VideoDetailTab.PlaybackSettingsTab(state = playbackSettingsTabState),
            comments,
            takeIf { liveEvent }?.let { qNaTabState?.let { VideoDetailTab.QnATab(it) } },
            takeIf { liveEvent }?.let { pollsTabState?.let { VideoDetailTab.PollsTab(it) } }
        )
    }

}
