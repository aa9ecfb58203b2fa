package tv.vhx.video

import android.content.BroadcastReceiver
import android.os.Handler
import androidx.lifecycle.Observer
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.ValueEventListener
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import tv.vhx.BaseFragment
import tv.vhx.Preferences
import tv.vhx.VHXApplication
import tv.vhx.comment.PollsResultAdapter
import tv.vhx.databinding.FragmentVideoDetailBinding
import tv.vhx.databinding.VideoDetailsPlayerContainerBinding
import tv.vhx.interactors.parentalgate.ParentalGateInteractor
import tv.vhx.ui.ItemActionsDialog
import tv.vhx.ui.item.listing.ItemDetailsAdapter
import tv.vhx.ui.item.listing.ItemsPagingAdapter
import tv.vhx.video.playback.PlayerMediaSessionHandler
import tv.vhx.video.player.PlaybackControlGlue
import tv.vhx.video.player.PlayerView

/**
 * Most fields below are lateinit, so reading one before it is assigned throws
 * UninitializedPropertyAccessException rather than returning null.
 */
class VideoDetailsFragment : BaseFragment() {
    companion object {
        const val TAG = "tv.vhx.video.VideoDetailsFragment"

        private const val START_FADE_OUT = 1
        /**
         * 3000 ms is 3 seconds.
         */
        private const val AUTO_HIDE_TIMER_AFTER_PLAYING_IN_MS = 3000

        /**
         * Argument keys must match between where the bundle is written and where it is read.
         * Changing a string breaks arguments passed under the old key.
         */
        const val VIDEO_ID_EXTRA = "videoId"
        private const val LIVE_EVENT_ID_EXTRA = "liveEventIdExtra"
        private const val IS_TRAILER_EXTRA = "isTrailer"
        private const val START_FULLSCREEN_EXTRA = "startFullscreen"
        private const val CONTEXT_PARENT_EXTRA = "contextParent"
    }

    interface OnTryAgainListener {
        fun onTryPlayAgain()
    }

    internal lateinit var _detailsBinding: FragmentVideoDetailBinding
    private lateinit var _playerBinding: VideoDetailsPlayerContainerBinding

    lateinit var constraints: tv.vhx.video.VideoDetailConstraints

    // Interactors
    private val model: VideoDetailsInteractor by lazy { VideoDetailsInteractor() }

    /**
     * Read when the fragment is constructed, so VHXApplication.preferences must already be set by
     * then.
     */
    private val preferences: Preferences = VHXApplication.preferences

    private val allowRotationWhenCasting = false

    private lateinit var onSingleTap: () -> Unit

    /**
     * Null is a separate state from false, so checks must handle all three values.
     */
    private var isChatActive: Boolean? = null
    private var liveChatControllerJob: Job? = null

    internal var itemActionDialog: ItemActionsDialog? = null

    private var leftPipTimeMillis: Long = 0

    internal lateinit var playbackControlGlue: PlaybackControlGlue

    internal var wasPlayingBeforeCollapsing = false

    internal lateinit var playerViewStateObserver: (PlayerView.State) -> Unit
    internal lateinit var pollsResultAdapter: PollsResultAdapter
    internal lateinit var itemsDetailsAdapter: ItemDetailsAdapter
    internal lateinit var itemsPagingAdapter: ItemsPagingAdapter

    /**
     * StateFlow keeps only the latest value and skips an update equal to the current one, so a new
     * state must differ by equals to reach collectors.
     */
    internal lateinit var _playbackSettingsTabState: MutableStateFlow<VideoDetailTab.PlaybackSettingsTab.State>
    internal lateinit var _commentsTabState: MutableStateFlow<VideoDetailTab.CommentsTab.State>
    internal lateinit var _liveChatTabState: MutableStateFlow<VideoDetailTab.LiveChatTab.State>
    internal lateinit var _pollsTabState: MutableStateFlow<VideoDetailTab.PollsTab.State>
    internal lateinit var _qNaTabState: MutableStateFlow<VideoDetailTab.QnATab.State>

    internal lateinit var videoTabsFlow: Flow<List<VideoDetailTab>>

    private lateinit var commentOptionsListener: CommentOptionsListener

    private lateinit var answerResultObserver: Observer<ParentalGateInteractor.AnswerResult>

    private lateinit var handler: Handler

    private lateinit var videoPlayerListener: PlayerView.Listener
    private lateinit var castManagerListener: CastManager.Listener
    private lateinit var pipActionsReceiver: BroadcastReceiver
    internal lateinit var orientationManager: OrientationManager
    private lateinit var onTryAgainListener: OnTryAgainListener
    private lateinit var liveChatEventListener: ChildEventListener
    private lateinit var chatValueEventListener: ValueEventListener
    private lateinit var pollsValueEventListener: ValueEventListener
    private lateinit var bannedUsersEventListener: ChildEventListener
    private lateinit var qNaValueEventListener: ValueEventListener
    private lateinit var qNaEventListener: ChildEventListener
    private lateinit var pollsEventListener: ChildEventListener

    private lateinit var bluetoothMediaSessionHandler: PlayerMediaSessionHandler

    internal lateinit var videoDetailsUiActions: VideoDetailsUiActions
}
