package tv.vhx.video

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.valrebex.player.ott.models.video.OttVideo
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import timber.log.Timber
import tv.vhx.BaseFragment
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.collection.viewholders.VHXListItemHolder.ListItemAction
import tv.vhx.comment.CommentDetailFragment
import tv.vhx.comment.CommentOptionsBottomSheetDialog
import tv.vhx.comment.CommentsPagingAdapter
import tv.vhx.comment.LiveChatOptionsBottomSheetDialog
import tv.vhx.comment.LiveChatPagingAdapter
import tv.vhx.comment.PollsAdapter
import tv.vhx.comment.QnAPagingAdapter
import tv.vhx.controllers.ItemActionsController
import tv.vhx.databinding.FragmentVideoDetailBinding
import tv.vhx.databinding.VideoDetailsPlayerContainerBinding
import tv.vhx.extension.isInPictureInPictureMode
import tv.vhx.home.HomeActivity
import tv.vhx.navigation.toNavigationTarget
import tv.vhx.ui.access.UserNameInputGateFragment
import tv.vhx.ui.item.action.CallToAction
import tv.vhx.video.playback.PlayerMediaSessionHandler

class VideoDetailsFragment : BaseFragment() {

    val model: VideoDetailsViewModel by viewModels()
    private val onTryAgainListener = OnTryAgainListener {
        model.load3cVideo(true)
    }

    private var _detailsBinding: FragmentVideoDetailBinding? = null
    private var _playerBinding: VideoDetailsPlayerContainerBinding? = null

    /**
     * The [OrientationManager] instance to determine when to switch the device to landscape or fullscreen
     */
    private val orientationManager: OrientationManager

    /**
     * Helper object to listen for and handle button presses received through Bluetooth MediaSession callback
     */
    private val bluetoothMediaSessionHandler = PlayerMediaSessionHandler(
        onPlay = { model.play() },
        onPause = { model.pause() },
        onSkipForward = { model.skipNext() },
        onSkipBackward = { model.skipPrevious() },
        onStop = { UxLifecycleManager.stopPlaybackAndExit11In10Out() },
        isPlayingCall = { model.isPlaying() },
    )

    /**
     * Stays 0 until PiP is left.
     */
    private var leftPipTimeMillis: Long = 0

    var isChatActive: Boolean? = null

    /**
     * Constraint settings of the layout, depending on whether the player is in fullscreen mode or not
     */
    lateinit var constraints: VideoDetailConstraints

    /**
     * Object to handle UI actions such as navigation and item action dialogs
     */
    private val videoDetailsUiActions: VideoDetailsUiActions

    private val commentOptionsListener: CommentOptionsListener

    private val isInFullscreen: Boolean get() = model.playerViewState.value.isFullscreen

    private val isInLandscape: Boolean
      get() = resources.configuration.let { configuration ->
          configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
      }
    /**
     * True while in picture-in-picture or for up to 200 ms after leaving it. For example, if PiP
     * was left at 10,000 ms, this holds at 10,150 ms and not at 10,250 ms.
     */
    private val inPipModeOrJustLeft get() = isInPictureInPictureMode() || (System.currentTimeMillis() - leftPipTimeMillis) <= 200

    /**
     * False when there are no arguments or the key is absent.
     */
    private val isTrailer: Boolean get() = arguments?.getBoolean("isTrailer") == true

    /**
     * Null before the view exists or when the pager adapter is not a VideoPagerAdapter.
     */
    private val commentsPagingAdapter: CommentsPagingAdapter?
      get() = _detailsBinding?.viewPager?.adapter?.let { (it as? VideoPagerAdapter)?.commentsPagingAdapter }

    private val liveChatPagingAdapter: LiveChatPagingAdapter?
      get() = _detailsBinding?.viewPager?.adapter?.let { (it as? VideoPagerAdapter)?.liveChatPagingAdapter }

    private val qNaPagingAdapter: QnAPagingAdapter?
      get() = _detailsBinding?.viewPager?.adapter?.let { (it as? VideoPagerAdapter)?.qnAPagingAdapter }

    private val pollsAdapter: PollsAdapter?
      get() = _detailsBinding?.viewPager?.adapter?.let { (it as? VideoPagerAdapter)?.pollsAdapter }

    private fun answerResultObserverLambda(actionTaken: CallToAction?, fragment: VideoDetailsFragment) {
        actionTaken?.let { fragment.model.navigateToTarget(it) }
    }

    private fun onAdapterAction(action: CommentsPagingAdapter.Action) {
        when(action) {
            is CommentsPagingAdapter.Action.LongPressedComment -> {
                val comment = (action as CommentsPagingAdapter.Action.LongPressedComment).comment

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
                val comment = (action as CommentsPagingAdapter.Action.SelectedComment).comment
                val detailFragment = CommentDetailFragment.newInstance(comment = comment, contextParent = contextParent) {
                    when (it) {
                        is CommentDetailFragment.Action.RequestPermission -> model.onCommentAccessDenied()
                    }
                }
                childFragmentManager.beginTransaction().apply {
                    // The tag and back stack name match, so the detail fragment can be found by
                    // tag and popped with back.
                    setReorderingAllowed(true)
                    // Push up on enter and push down on pop exit, with no animation on exit or pop
                    // enter.
                    setCustomAnimations(R.anim.push_up_in, 0, 0, R.anim.push_down_out)
                    add(R.id.video_info_container, detailFragment, "tv.vhx.comment.CommentDetailFragment")
                    addToBackStack("tv.vhx.comment.CommentDetailFragment")
                    // Commits even after state is saved, and then the transaction may be lost on
                    // restore.
                    commitAllowingStateLoss()
                }
            }
            is CommentsPagingAdapter.Action.ThumbsUpPressed -> {
                // The permission check comes first. A permitted user without a username is sent to
                // the username gate instead of adding a thumbs up.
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
            // pager has no VideoPagerAdapter.
            CommentsPagingAdapter.Action.Retry -> {
                commentsPagingAdapter?.retry()
                liveChatPagingAdapter?.retry()
            }
            is CommentsPagingAdapter.Action.OptionsSelected -> {
                val comment = (action as CommentsPagingAdapter.Action.OptionsSelected).comment

                if(!comment.wasDeleted) {
                    // Close keyboard
                    view?.let { ViewCompat.getWindowInsetsController(it) }?.hide(WindowInsetsCompat.Type.ime())

                    // Show a bottom sheet to take action on the pressed comment
                    val commentOptionsBottomSheet = LiveChatOptionsBottomSheetDialog(comment, (context as? HomeActivity)?.supportFragmentManager)

                    commentOptionsBottomSheet.setItemSelectedListener {
                        when (it) {
                            is CommentOptionsBottomSheetDialog.CommentOption.Delete -> {
                                // Runs in the view lifecycle scope, so deletion is cancelled if
                                // the view is destroyed.
                                viewLifecycleOwner.lifecycleScope.launch { deleteCommentFromOptions(this@VideoDetailsFragment, comment) }
                            }
                            is CommentOptionsBottomSheetDialog.CommentOption.Copy -> {
                                val clipBoard = ClipData.newPlainText("Comment", it.comment.content).also {
                                    // Uses the application context, so the clipboard write does
                                    // not depend on this fragment being attached.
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

    private fun onPlaylistAction(action: ListItemAction) {
        when(action) {
            is ListItemAction.Selected -> {
                val item = action.itemContext.item
                if (item is OttVideo) {
                    // Pushes the current video id before loading the new one, so a back step can
                    // return to it. Nothing is pushed when there is no current item.
                    model.videoContext.value?.item?.let { model.videoHistoryBackStack.push(it.id) }
                    // Autoplays if the preference is on or if the player is playing right now.
                    model.loadVideo(item.id, VHXApplication.preferences.autoplay || model.playbackControlGlue.playerAdapter.isPlaying)
                }
            }
            is ListItemAction.OptionsSelected -> {
                videoDetailsUiActions.showActionsDialog(action.itemContext, ItemActionsController.getUnlockedActions(action.itemContext), onPlaylistOptionSelected(videoDetailsUiActions))
            }
        }
    }

    /**
     * Throws if read before onCreateView has set the binding.
     */
    private val detailsBinding: FragmentVideoDetailBinding get() {
        return _detailsBinding!!
    }

    /**
     * Throws if read before onCreateView has bound the player container.
     */
    private val playerBinding: VideoDetailsPlayerContainerBinding get() {
        return _playerBinding!!
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        // Throws ClassCastException if the host activity is not a HomeActivity.
        with(activity as HomeActivity) {
            setOnTryAgainListener(onTryAgainListener)
            registerBluetoothMediaSessionHandler(bluetoothMediaSessionHandler)
        }

        lifecycleScope.launch {
            // Collection runs only while the fragment is RESUMED. It is cancelled on pause and
            // restarted on the next resume.
            repeatOnLifecycle(Lifecycle.State.RESUMED) {

                model.answerResultSharedFlow
                    .onEach {
                        answerResultObserverLambda(it, this@VideoDetailsFragment)
                    }
                    .collect()

                // Reuses the SelectedComment path to open the detail view, always with isHost =
                // false.
                model.getResourceSharedFlow
                    .onEach {
                        onAdapterAction(
                            CommentsPagingAdapter.Action.SelectedComment(
                                comment = it,
                                isHost = false)
                        )
                    }
                    .collect()
            }
        }

        // collect() suspends until the lifecycle drops below RESUMED, so this flow runs in its own
        // coroutine and is not held up by the collectors above.
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.RESUMED) {

                model.viewMetricErrorSharedFlow
                    .onEach {
                        Timber.tag(VHXApplication.LOG_TAG_VIDEO).i("Unable to fire view metric: $it")
                    }
                    .collect()
            }
        }

        // requireArguments() throws if the fragment was created without an arguments bundle.
        loadVideoFromBundle(requireArguments())

        val startInFullscreen = this.arguments?.getBoolean("startFullscreen", false) == true
        // The view model's state can already be fullscreen, so the layout is only switched when it
        // is not. Disabling the orientation manager keeps it from switching the layout on its own
        // afterwards.
        if (startInFullscreen && !isInFullscreen) {
            enterFullscreenLayout()
            orientationManager.disable()
        }

        setupLiveEngagementListeners()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View
    {
        // Initialize our binding
        _detailsBinding = FragmentVideoDetailBinding.inflate(inflater, container, false)

        // Bind the player container that is part of the details layout
        _playerBinding = VideoDetailsPlayerContainerBinding.bind(detailsBinding.root.findViewById<View>(R.id.video_player_container))

        // The player binding above wraps a view inside this root, so both share its lifetime.
        return _detailsBinding!!.root
    }
}
