package tv.vhx.video

import android.content.BroadcastReceiver
import android.content.Context
import android.content.IntentFilter
import android.os.Build
import android.os.Handler
import android.view.WindowManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import com.valrebex.player.chromecast.CastManagerListener
import com.valrebex.player.core.VimeoVideoPlayerListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import tv.vhx.BaseFragment
import tv.vhx.VHXApplication
import tv.vhx.api.models.live.LiveEngagementFirebaseProvider
import tv.vhx.controllers.access.AccessController
import tv.vhx.databinding.FragmentVideoDetailBinding
import tv.vhx.databinding.VideoDetailsPlayerContainerBinding
import tv.vhx.interactors.parentalgate.ParentalGateInteractor
import tv.vhx.ui.ItemActionsDialog
import tv.vhx.util.Device
import tv.vhx.video.playback.PlayerMediaSessionHandler
import tv.vhx.video.player.PlaybackControlGlue

class VideoDetailsFragment : BaseFragment() {

      internal var _detailsBinding: FragmentVideoDetailBinding? = null
      

    private var _playerBinding: VideoDetailsPlayerContainerBinding? = null
    
    /**
     * The dialog with the item actions; dismissed when this fragment is paused.
     */
    var itemActionDialog: ItemActionsDialog? = null

    lateinit var playbackControlGlue: PlaybackControlGlue
    /**
     * This is always false, so onResume always runs the casting check.
     */
    private val allowRotationWhenCasting = false

    internal lateinit var _commentsTabState: MutableStateFlow<VideoDetailTab.CommentsTab.State?>
    internal lateinit var _liveChatTabState: MutableStateFlow<VideoDetailTab.LiveChatTab.State?>
    internal lateinit var _qNaTabState: MutableStateFlow<VideoDetailTab.QnATab.State?>

    /**
     * Keeps track of when we left Picture-in-Picture mode.
     */
    private var leftPipTimeMillis: Long = 0L

    private lateinit var handler: Handler
    private lateinit var answerResultObserver: Observer<ParentalGateInteractor.AnswerResult>
    private lateinit var videoPlayerListener: VimeoVideoPlayerListener
    private lateinit var castManagerListener: CastManagerListener
    private lateinit var pipActionsReceiver: BroadcastReceiver

    internal lateinit var orientationManager: OrientationManager
      

    // Bluetooth
    private lateinit var bluetoothMediaSessionHandler: PlayerMediaSessionHandler

    internal fun removePollsTabIfNotActive() {
        (_detailsBinding?.viewPager?.adapter as? VideoPagerAdapter)?.let { presentedAdapter ->
            _detailsBinding?.viewPager?.let { viewPager ->
                val tabList = presentedAdapter.currentList
                if (tabList.isNotEmpty()) {
                    val currentTab = tabList[viewPager.currentItem]

                    val pollState = model.pollState.value
                    // An archived poll is cleared only when its tab isn't the one on screen, so
                    // the tab the user is viewing never vanishes underneath them.
                    if (pollState?.state == "archived" && currentTab !is VideoDetailTab.PollsTab) {
                        model.clearPollState()
                    }
                }
            }
        }
    }

    internal fun removeChatTabIfNotActive() {
        (_detailsBinding?.viewPager?.adapter as? VideoPagerAdapter)?.let { presentedAdapter ->
            _detailsBinding?.viewPager?.let { viewPager ->
                val tabList = presentedAdapter.currentList
                if (tabList.isNotEmpty()) {
                    val currentTab = tabList[viewPager.currentItem]
                    // A null chat state counts as not closed, so it is left alone.
                    val isChatClosed = _liveChatTabState.value?.isClosed ?: false
                    if (currentTab !is VideoDetailTab.LiveChatTab && isChatClosed) {
                        _liveChatTabState.value = null
                    }
                }
            }
        }
    }

    internal fun removeQnATabIfNotActive() {
        (_detailsBinding?.viewPager?.adapter as? VideoPagerAdapter)?.let { presentedAdapter ->
            _detailsBinding?.viewPager?.let { viewPager ->
                val tabList = presentedAdapter.currentList
                // This checks that currentItem is a valid index into tabList before reading it.
                if (tabList.size > viewPager.currentItem) {
                    val currentTab = tabList[viewPager.currentItem]

                    // The QnA lookup runs on the IO dispatcher. currentTab is read before
                    // launching, so the decision uses the tab shown at call time, not when the
                    // lookup finishes.
                    lifecycleScope.launch(Dispatchers.IO) {
                        val qNA = model.qNaController.value?.getQnA()
                        if (qNA == null) {
                            // The visible QnA tab stays but is marked closed. A hidden one is
                            // removed by nulling its state. Nothing changes while QnA data still
                            // exists.
                            _qNaTabState.value = if (currentTab is VideoDetailTab.QnATab) {
                                _qNaTabState.value?.copy(closed = true)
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
        if (Device.isTablet() && isInLandscape()) {
            CoroutineScope(Dispatchers.Main).launch { enterSideLayout() }
        }
    }

    private fun updateCommentsPermission() {
        // copy on a null state stays null, so tabs that aren't present are never created here.
        // Without a video context, commenting is denied.
        _commentsTabState.value = _commentsTabState.value?.copy(
            canComment = model.videoContext.value?.let { AccessController.canComment(it) } ?: false
        )
        _liveChatTabState.value = _liveChatTabState.value?.copy(
            canComment = hasPermissionToInteract()
        )
        _qNaTabState.value = _qNaTabState.value?.copy(
            canComment = hasPermissionToInteract()
        )
    }

    override fun onStart() {
          

        playbackControlGlue.addMediaRouteCallback(4)
          

        super.onStart()
    }

    override fun onResume() {
        super.onResume()
          
        getHomeActivity()?.let {
            // This clears the playlist that onPause hands to the activity while a cast session is
            // connected.
            it.castPlaylist = listOf()
            it.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
              
            // Coming back from PiP in fullscreen needs the system bars hidden again.
            if (isInFullscreen() && getInPipModeOrJustLeft()) {
                setSystemBarsVisible(false)
            }
        }
          

        // Check if Rotation is allowed while casting or not
        if (!allowRotationWhenCasting) {
            // Now take consideration of casting also
            val isCasing = playbackControlGlue.playerAdapter.isCasting

            // Disable the Orientation listener if we are currently casting
            if (isCasing) {
                orientationManager.disable()
                // Returning early skips orientationManager.onResume, so orientation stays disabled
                // for as long as casting is active.
                return
            }
        }

        // Trailers never get orientation handling on resume.
        if (!isTrailer()) {
            context?.let { orientationManager.onResume(it) }
        }
      
    }

    override fun onPause() {
          
        super.onPause()
        activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        VHXApplication.castManager?.let {
            if (it.isConnected) {
                // The playlist goes to the activity only while a cast device is connected, so
                // casting keeps its queue after this fragment pauses.
                getHomeActivity()?.castPlaylist = this.model.playlist.value ?: emptyList()
            }
        }

        itemActionDialog?.dismiss()
        dismissPlaybackSettingsDialog()
        dismissSubtitlesDialog()

        model.savePlayState()

        context?.let { orientationManager.onPause(it) }

        closeCommentDetailFragmentIfOpen()
      
          

    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (hidden) {
            // While hidden, the fragment stops reacting to parental-gate answers. Showing it again
            // re-attaches the observer to the view lifecycle.
            ParentalGateInteractor.answerResultLiveData.removeObserver(answerResultObserver)
        } else {
            ParentalGateInteractor.answerResultLiveData.observe(viewLifecycleOwner, answerResultObserver)
        }
    }

    override fun onStop() {
          
        playbackControlGlue.addMediaRouteCallback()
          
        // This records whether the player was playing when the fragment stopped.
        model.playbackRequested = VHXApplication.player.isPlaying
          
        super.onStop()
    }

    override fun onDestroyView() {
          
          
        super.onDestroyView()

        // Passing null removes every pending callback and message, so nothing runs against the
        // view after the bindings are cleared below.
        handler.removeCallbacksAndMessages(null)

        VHXApplication.castManager?.removeCastManagerListener(castManagerListener)

        // Player
        VHXApplication.player.removeVideoPlayerListener(videoPlayerListener)
        // VHXApplication.player is shared, so the glue's listeners are detached before the glue is
        // released.
        VHXApplication.player.removeVideoPlayerListener(playbackControlGlue.getPlayerEventListener())
        VHXApplication.player.removeVideoPlayerAdListener(playbackControlGlue.getPlayerAdEventListener())
        playbackControlGlue.release()
        playbackControlGlue.setupPlayerView(null)
          

        // Picture in Picture
        getHomeActivity()?.updatePipParams()
          

          
        getHomeActivity()?.removeOnTryAgainListener()
        getHomeActivity()?.unregisterBluetoothMediaSessionHandler(bluetoothMediaSessionHandler)

          

        playbackControlGlue.removeMediaRouteCallback()

          
        _detailsBinding = null
        _playerBinding = null

        model.setUiActions(null)
    }

    override fun onDestroy() {
        super.onDestroy()
        // This runs in onDestroy, not onDestroyView, so the listeners survive view recreation.
        LiveEngagementFirebaseProvider.clearEventListeners()
    }

    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean) {
          

        super.onPictureInPictureModeChanged(isInPictureInPictureMode)


        playbackControlGlue.notifyPictureInPictureModeChanged(isInPictureInPictureMode)

        when {
            // A CREATED state here means the fragment is already stopped, so leaving PiP now means
            // the PiP window was dismissed rather than expanded back; the fullscreen layout is
            // exited and the action receiver dropped.
            lifecycle.currentState == Lifecycle.State.CREATED -> {
                exitFullscreenLayout(true)
                unregisterPipReceiver()
            }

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
                leftPipTimeMillis = System.currentTimeMillis()
                unregisterPipReceiver()
            }
        }
    }
}
