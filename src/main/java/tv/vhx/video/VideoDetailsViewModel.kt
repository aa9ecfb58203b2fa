/*
 * Holds what the video details screen renders, as flows and LiveData: the shown item in
 * videoContext, the header in itemDetailsViewState, the up-next list in playlist, and the
 * comments, live chat, Q&A and polls controllers. loadVideo and loadLiveEvent fetch an item and
 * pass it to showVideo. showVideo resets the comments and products, rebuilds the call-to-actions
 * and, for a collection parent, loads the playlist; playback itself goes through
 * playbackControlGlue. skipNext and WatchNext push the current id onto videoHistoryBackStack, and
 * skipPrevious pops it. Rx requests collect in one CompositeDisposable, which onCleared disposes
 * before releasing the glue.
 */
package tv.vhx.video

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.PagingData
import androidx.paging.PagingSource
import com.valrebex.player.ott.models.video.OttVideo
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import java.util.Stack
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.rx2.await
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsItemType
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.client.remote.AccessApiClient
import tv.vhx.api.models.live.LiveEngagementFirebaseProvider
import tv.vhx.api.models.live.LiveEvent
import tv.vhx.api.models.live.Poll
import tv.vhx.api.models.product.OTTProduct
import tv.vhx.api.models.product.ProductType
import tv.vhx.api.models.product.type
import tv.vhx.api.models.video.Video
import tv.vhx.api.models.video.comment.Comment
import tv.vhx.comment.CommentsPagingAdapter
import tv.vhx.comment.CommentsPagingSource
import tv.vhx.comment.LiveChatPagingSource
import tv.vhx.comment.QnAPagingSource
import tv.vhx.controllers.CommentsController
import tv.vhx.controllers.LiveChatController
import tv.vhx.controllers.PollsController
import tv.vhx.controllers.QnAController
import tv.vhx.controllers.access.AccessController
import tv.vhx.controllers.access.AccessResult
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.navigation.NavigationTarget
import tv.vhx.ui.item.ContextParent
import tv.vhx.ui.item.ItemContext
import tv.vhx.ui.item.ItemDetailsView
import tv.vhx.ui.item.action.CallToAction
import tv.vhx.ui.item.action.CallToActionButton
import tv.vhx.ui.item.listing.ItemsPagingAdapter
import tv.vhx.video.metadata.MetadataSearchFragment
import tv.vhx.video.player.PlaybackControlGlue
import tv.vhx.video.player.PlayerAdapter
import tv.vhx.video.player.PlayerView

/**
 * The video details screen's state: the video or live event shown (reached from [contextParent]),
 * its playback through the [playbackControlGlue], the playlist ("up next"), the history back
 * steps go through, and the live engagement (chat, Q&A, polls) of a live event.
 */
@OptIn(ExperimentalCoroutinesApi::class)
class VideoDetailsViewModel(private val contextParent: ContextParent?, private val isTrailer: Boolean) : ViewModel() {

    /**
     * Passes the constructor arguments through, since ViewModelProvider's default factory can only
     * call a no-argument constructor.
     */
    class Factory(private val contextParent: ContextParent?, private val isTrailer: Boolean) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = VideoDetailsViewModel(contextParent, isTrailer) as T
    }

    /** What the screen does when asked to expand or close the player. */
    interface UiActions : VideoDetailsUiActions {
        /**
         * Every member has an empty default, so an implementer overrides only what it handles.
         */
        fun expand(animate: Boolean = true, onExpanded: (() -> Unit)? = null) {}
        fun close() {}

        /** Opens [url] in the browser, behind the parental gate. */
        fun openWebLink(url: String) {}
    }

    data class CollapsedDetailsViewState(val thumbnail: String?, val title: CharSequence?, val subtitle: CharSequence?)

    val playbackControlGlue = PlaybackControlGlue()

    @JvmName("playbackControlGlueOf")
    fun getPlaybackControlGlue(): PlaybackControlGlue = playbackControlGlue

    /**
     * Re-exposed from the glue, so the screen can observe player state and failures through the
     * model.
     */
    val playerViewState: StateFlow<PlayerView.State> = playbackControlGlue.playerViewState
    val playbackFailureReason = playbackControlGlue.playbackFailureReason

    /**
     * Null until a loadVideo or loadLiveEvent succeeds. Most actions below return early while it
     * is null.
     */
    val videoContext = MutableStateFlow<ItemContext<OttVideo>?>(null)
    /**
     * Null before a collection's items arrive, or when the screen has no collection parent; an
     * empty list means the shown video is the collection's last.
     */
    val playlist = MutableStateFlow<List<OttVideo>?>(null)
    val pollState = MutableStateFlow<Poll?>(null)
    val commentsController = MutableStateFlow<CommentsController?>(null)
    val qNaController = MutableStateFlow<QnAController?>(null)
    val liveChatController = MutableStateFlow<LiveChatController?>(null)
    val pollsController = MutableStateFlow<PollsController?>(null)

    /**
     * Holds a pair (open the gate?, pending action). The My List button sets it to true;
     * navigateToTarget sets it back to false when it runs the action.
     */
    val shouldOpenParentalGateLiveData = MutableLiveData<Pair<Boolean, CallToAction>>()
    /**
     * A buffer of one lets tryEmit from a click handler succeed while a collector is still busy
     * with one earlier value.
     */
    val answerResultSharedFlow = MutableSharedFlow<CallToAction?>(extraBufferCapacity = 1)
    val getResourceSharedFlow = MutableSharedFlow<Comment>(extraBufferCapacity = 1)
    val viewMetricErrorSharedFlow = MutableSharedFlow<Any>(extraBufferCapacity = 1)
    val dialogMessage = MutableStateFlow<VideoDetailsFragment.State.DialogValues?>(null)

    /**
     * Has no thumbnail; the title is the item's and the subtitle the parent's. Null while no item
     * is shown.
     */
    val collapsedDetailsViewState: Flow<CollapsedDetailsViewState?> = videoContext.map { context ->
        context?.let { CollapsedDetailsViewState(null, it.item.title, it.parent?.title) }
    }

    val itemDetailsViewState = MutableStateFlow<ItemDetailsView.State?>(null)

    /**
     * Wraps the whole playlist as one static PagingData with no paging source, each video in an
     * ItemContext with the screen's parent.
     */
    val itemContentFlow: Flow<PagingData<ItemsPagingAdapter.ListItem>> = playlist.map { videos ->
        PagingData.from(videos.orEmpty().map { ItemsPagingAdapter.ListItem.Item(ItemContext(it, contextParent)) })
    }

    /** The live chat's messages, newest first, as the chat listener delivers them. */
    val liveChatPagerFlow = MutableStateFlow<List<CommentsPagingAdapter.CommentItem>>(emptyList())

    /**
     * Each increment makes flatMapLatest drop the current Pager and start one on a fresh
     * QnAPagingSource (see invalidateQnA).
     */
    private val qNaGeneration = MutableStateFlow(0)
    val qNaPagerFlow: Flow<PagingData<CommentsPagingAdapter.CommentItem>> =
        qNaGeneration.flatMapLatest { Pager(PagingConfig(pageSize = 20)) { QnAPagingSource() }.flow }

    /** The video's comments while it takes comments (a video that is not a live stream). */
    val commentsPagerFlow: Flow<PagingData<CommentsPagingAdapter.CommentItem>> = commentsController.flatMapLatest { controller ->
        controller?.let { Pager(PagingConfig(pageSize = 20)) { CommentsPagingSource(it.itemContext.item.id) }.flow } ?: flowOf(PagingData.empty())
    }

    /**
     * Set true when a load starts. Reset by showVideo or by the load's error handler.
     */
    private val loading = MutableStateFlow(false)
    fun isLoading(): Flow<Boolean> = loading

    /**
     * Whether playback should resume: set by startPlayback, and by savePlayState from the player's
     * current state.
     */
    var playbackRequested = false
    /**
     * Ids of videos left through skipNext or WatchNext, the most recent on top.
     */
    val videoHistoryBackStack = Stack<Long>()

    init {
        // Skip next is offered with a next video in the playlist, skip previous with one in the history.
        viewModelScope.launch {
            // The lambda ignores the context and reads the history stack directly, so SkipPrevious
            // is recomputed only when playlist or videoContext emits. Each load after a push or
            // pop sets a new context.
            combine(playlist, videoContext) { next, _ ->
                mapOf(PlayerAdapter.Action.SkipNext to !next.isNullOrEmpty(), PlayerAdapter.Action.SkipPrevious to videoHistoryBackStack.isNotEmpty())
            }.collect { actions -> playbackControlGlue.updateState { copy(actions = actions) } }
        }
    }

    /**
     * Callbacks go through ?., so they do nothing until setUiActions gives one and after it is set
     * back to null.
     */
    private var uiActions: UiActions? = null
    /**
     * The last list given to updateBannedUsers, reapplied after every chat change.
     */
    private var bannedUserIds: List<String> = emptyList()
    /**
     * Products of the shown video. showVideo clears them, and they are refilled when
     * ContextDecorator.products answers; the header is rebuilt then.
     */
    private var products: List<OTTProduct> = emptyList()
    private val requests = CompositeDisposable()

    fun setUiActions(uiActions: UiActions?) {
        this.uiActions = uiActions
    }

    /** Shows video [id] and asks for its delivery, played at once when [autoplay]. */
    fun loadVideo(id: Long, autoplay: Boolean = true) {
        loading.value = true
        // An error from refreshing unlocked product ids is swallowed, so only the video fetch can
        // fail. In that case the glue is still asked to load id, and videoContext keeps its
        // previous value.
        requests.add(BrandInteractor.siteApiClient.video(id).get()
            .flatMap { video -> AccessApiClient.refreshUnlockedProductIds().map { video }.onErrorReturnItem(video) }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(onError = {
                loading.value = false
                playbackControlGlue.loadVideo(id, autoplay = autoplay)
            }) { video ->
                showVideo(ItemContext(video, contextParent))
                playbackControlGlue.loadVideo(video.id, autoplay = autoplay)
            })
    }

    /** Shows live event [id]; with live engagement, signs in to its room and sets up chat, Q&A and polls. */
    fun loadLiveEvent(id: Long) {
        loading.value = true
        // firstOrError keeps only the first emission; a stream ending empty goes to the error
        // handler.
        requests.add(BrandInteractor.siteApiClient.liveEvent(id).get(VimeoOTTApiClient.FetchPriorityStrategy.REMOTE).firstOrError()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(onError = { loading.value = false }) { liveEvent ->
                val context = ItemContext<OttVideo>(Video(id = liveEvent.id, title = liveEvent.title, liveEvent = liveEvent), contextParent)
                showVideo(context)
                // Playback is requested only while status is exactly "started" and the event
                // carries a video; otherwise only details show.
                if (liveEvent.status == "started") liveEvent.video?.let { playbackControlGlue.loadVideo(it.id) }
                // includeLiveEngagement is nullable, so only an explicit true sets up chat, Q&A
                // and polls.
                if (liveEvent.includeLiveEngagement == true) configureLiveEngagement(liveEvent, context)
            })
    }

    private fun configureLiveEngagement(liveEvent: LiveEvent, context: ItemContext<OttVideo>) {
        viewModelScope.launch {
            // A failed auth request ends the coroutine quietly, leaving the chat, polls and Q&A
            // controllers as they were.
            val auth = runCatching { BrandInteractor.siteApiClient.liveEvent(liveEvent.id).liveEngagementAuth().await() }.getOrNull()
                ?: return@launch
            LiveEngagementFirebaseProvider.configure(auth)
            liveChatController.value = LiveChatController(context)
            pollsController.value = PollsController(context)
            createQnAController()
        }
    }

    private fun showVideo(context: ItemContext<OttVideo>) {
        videoContext.value = context
        // Comments exist only for a Video with no live event; any other item sets null, which
        // turns commentsPagerFlow into empty paging data.
        commentsController.value = if (context.item is Video && context.item.liveEvent == null) CommentsController(context) else null
        // Clearing before updateCallToActions means the header shows no purchase buttons, rather
        // than the previous video's, until the new products arrive.
        products = emptyList()
        updateCallToActions()
        requests.add(ContextDecorator().products(context.item).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy { products = it; updateCallToActions() })
        loading.value = false
        val parentId = contextParent?.id
        // The playlist loads only when the screen was reached from a collection with a known id.
        if (contextParent is ContextParent.Collection && parentId != null) loadPlaylist(parentId, context.item.id)
    }

    /** Up next: the videos after the one shown in the collection it was reached from; none after the last. */
    private fun loadPlaylist(collectionId: Long, currentId: Long) {
        // Non-video items are dropped, then everything up to and including the current video.
        // Example: A, B, C, D with currentId B give C, D. If B is missing, the result is empty.
        // Errors are ignored, leaving playlist as it was.
        requests.add(BrandInteractor.siteApiClient.collection(collectionId).items()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(onError = {}) { items ->
                playlist.value = items.filterIsInstance<OttVideo>().dropWhile { it.id != currentId }.drop(1)
                updateCallToActions()
            })
    }

    /**
     * Reloads the shown video from position (ms) without touching playbackRequested.
     */
    fun restartPlayback(position: Long) {
        val id = videoContext.value?.item?.id ?: return
        playbackControlGlue.loadVideo(id, startPositionMs = position)
    }

    fun startPlayback() {
        val id = videoContext.value?.item?.id ?: return
        playbackRequested = true
        playbackControlGlue.loadVideo(id)
    }

    fun rewatchVideo() = startPlayback()

    fun play() = playbackControlGlue.play()

    fun pause() = playbackControlGlue.pause()

    fun isPlaying(): Boolean = playbackControlGlue.playerAdapter.isPlaying

    /** The next video of the playlist; the current one joins the history. */
    fun skipNext() {
        // Does nothing with a null or empty playlist. With a collection parent, showVideo then
        // reloads the playlist after the new video.
        val next = playlist.value?.firstOrNull() ?: return
        videoContext.value?.item?.let { videoHistoryBackStack.push(it.id) }
        loadVideo(next.id)
    }

    /** Back to the video seen before, if any (true then). */
    fun skipPrevious(autoplay: Boolean = true): Boolean {
        // false tells the caller the history is empty and nothing was loaded.
        if (videoHistoryBackStack.isEmpty()) return false
        loadVideo(videoHistoryBackStack.pop(), autoplay)
        return true
    }

    fun savePlayState() {
        // Reads the adapter's current state; called before the screen goes away, so a later resume
        // knows whether to play.
        playbackRequested = isPlaying()
    }

    /**
     * The header's call-to-actions: for a video the customer may watch, the next one and adding it to
     * My List (behind the parental gate); else what unlocks it: subscribing (the purchase prompt) or
     * buying a title on the brand's site (a web link behind the gate).
     */
    fun updateCallToActions() {
        val context = videoContext.value ?: return
        val item = context.item
        // For a watchable video: Watch next for the first playlist video, and My List only while
        // logged in. Either may be missing, and both missing gives an empty row.
        val buttons = if (AccessController.canWatch(context)) {
            listOfNotNull(
                playlist.value?.firstOrNull()?.let { button(CallToAction.WatchNext(ItemContext(it, contextParent)), R.string.video_details_watch_next) },
                CallToAction.AddToWatchlist(context).takeIf { VHXApplication.preferences.isLoggedIn }
                    ?.let { button(it, R.string.general_actions_add_to_my_list_button) }
            )
        } else {
            // TVOD products are titles sold on their own, and everything else counts as a plan.
            // Example: plan 7, TVOD 12 and TVOD 15 give one Subscribe button for 7 and Buy buttons
            // for 12 and 15.
            val (titles, plans) = products.partition { it.type == ProductType.TVOD }
            listOfNotNull(plans.firstOrNull()?.let {
                // Only the first plan gets a button, and it opens the purchase prompt through
                // onWatchAccessDenied.
                CallToActionButton.State(it.id.toInt(), VHXApplication.getString(R.string.subscription_subscribe_button), onClick = ::onWatchAccessDenied)
            }) + titles.map { product ->
                CallToActionButton.State(product.id.toInt(), VHXApplication.getString(R.string.video_details_buy)) {
                    // trimEnd keeps exactly one slash before "products": a base ending in "/" and
                    // product 12 give the base followed by "products/12".
                    uiActions?.openWebLink(VHXApplication.getString(R.string.branded_site_url).trimEnd('/') + "/products/${product.id}")
                }
            }
        }
        // A Video without its own description falls back to its live event's. Items that are not a
        // Video get no description and no metadata.
        itemDetailsViewState.value = ItemDetailsView.State(
            title = item.title,
            subtitle = contextParent?.title,
            description = (item as? Video)?.description ?: (item as? Video)?.liveEvent?.description,
            callToActions = buttons,
            metadata = (item as? Video)?.metadata.orEmpty(),
            onMetadataSelected = { uiActions?.navigateTo(NavigationTarget.FragmentTarget(MetadataSearchFragment.newInstance(it, item.id, AnalyticsItemType.Video), MetadataSearchFragment::class.java.name)) }
        )
    }

    /** Adding to My List waits for the parental gate; the others run at once, as if it had let them. */
    private fun button(callToAction: CallToAction, title: Int) = CallToActionButton.State(callToAction.actionId.hashCode(), VHXApplication.getString(title)) {
        // The button id is actionId's hashCode. My List only raises the gate flag; the other
        // actions go straight to answerResultSharedFlow.
        if (callToAction is CallToAction.AddToWatchlist) shouldOpenParentalGateLiveData.value = true to callToAction
        else answerResultSharedFlow.tryEmit(callToAction)
    }

    fun navigateToTarget(callToAction: CallToAction) {
        // Lowers the flag if it is up, keeping the action, so observers see the gate request as
        // finished.
        if (shouldOpenParentalGateLiveData.value?.first == true) shouldOpenParentalGateLiveData.value = false to callToAction
        // WatchNext pushes the current id onto the history, as skipNext does, so skipPrevious can
        // return to it.
        when (callToAction) {
            is CallToAction.WatchNext -> { videoContext.value?.item?.let { videoHistoryBackStack.push(it.id) }; loadVideo(callToAction.itemContext.item.id) }
            is CallToAction.AddToWatchlist -> requests.add(
                BrandInteractor.siteApiClient.addToMyList(callToAction.itemContext.item.id)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeBy(onError = { showMessage(R.string.general_actions_my_list_add_error) }) {
                        // Success and failure both surface through dialogMessage, titled with the
                        // shown item.
                        showMessage(R.string.general_my_list_added_message_text)
                    }
            )
            CallToAction.Rewatch -> rewatchVideo()
            CallToAction.None -> Unit
        }
    }

    private fun showMessage(message: Int) {
        // The title is empty while no item is shown.
        dialogMessage.value = VideoDetailsFragment.State.DialogValues(videoContext.value?.item?.title.orEmpty(), VHXApplication.getString(message))
    }

    /** The customer may not watch the video: the screen offers its purchase (behind the parental gate). */
    fun onWatchAccessDenied() {
        val context = videoContext.value ?: return
        // Always reports RequiresPurchase for the current context. It does nothing without a
        // context or without uiActions.
        uiActions?.onAccessDenied(AccessResult.AccessDenied.RequiresPurchase(videoContext = context))
    }

    /** The customer may not take part in the comments or live engagement: the same offer. */
    fun onCommentAccessDenied() = onWatchAccessDenied()

    fun addThumbsUp(comment: Comment) {
        val id = videoContext.value?.item?.id ?: return
        // Errors are ignored and the result is unused, so no observeOn is needed.
        requests.add(BrandInteractor.siteApiClient.video(id).thumbsUp(comment.id).subscribeBy(onError = {}) {})
    }

    fun updateBlockedUsers() = updateBannedUsers(bannedUserIds)

    /** Messages of banned authors show as blocked. */
    fun updateBannedUsers(userIds: List<String>) {
        bannedUserIds = userIds
        // Only LiveChatComment items are rewritten, with each author's id compared as a string;
        // other items pass through unchanged.
        liveChatPagerFlow.value = liveChatPagerFlow.value.map { item ->
            if (item is CommentsPagingAdapter.CommentItem.LiveChatComment) item.copy(isBlocked = item.comment.embedded.user.id.toString() in userIds) else item
        }
    }

    fun onViewEvent(action: CommentsPagingAdapter.DataActions) {
        val items = liveChatPagerFlow.value
        // Header inserts go first (newest at the top), and footer inserts go at the end. Remove
        // matches by the Firebase key, dropping every item with that key.
        liveChatPagerFlow.value = when (action) {
            is CommentsPagingAdapter.DataActions.InsertItemHeader -> listOf(action.liveChatComment) + items
            is CommentsPagingAdapter.DataActions.InsertItemFooter -> items + action.liveChatComment
            is CommentsPagingAdapter.DataActions.Remove -> items.filterNot {
                it is CommentsPagingAdapter.CommentItem.LiveChatComment && it.comment.key == action.liveChatComment.comment.key
            }
        }
        // Reapplies the banned list, so a message that just arrived is marked blocked too.
        updateBlockedUsers()
    }

    private var olderChatKey: String? = null

    /** Adds the page of chat messages before [key], the oldest shown, through LiveChatPagingSource (once per key). */
    fun loadOlderChat(key: String) {
        // A second request for the same oldest key is ignored, e.g. when the end of the list is
        // reached twice before the page arrives.
        if (key == olderChatKey) return
        olderChatKey = key
        // Asks for 20 messages before key as an Append and adds each as a footer, so older
        // messages land at the end of the newest-first list. A result that is not a Page adds
        // nothing.
        viewModelScope.launch {
            (LiveChatPagingSource().load(PagingSource.LoadParams.Append(key, 20, false)) as? PagingSource.LoadResult.Page)?.data
                ?.filterIsInstance<CommentsPagingAdapter.CommentItem.LiveChatComment>()
                ?.forEach { onViewEvent(CommentsPagingAdapter.DataActions.InsertItemFooter(it)) }
        }
    }

    /** A live chat switched on or off: a fresh controller for the event's room. */
    @Suppress("UNUSED_PARAMETER")
    suspend fun initLiveChatController(scope: CoroutineScope, state: VideoDetailTab.LiveChatTab.State) {
        // Null when no item is shown.
        liveChatController.value = videoContext.value?.let { LiveChatController(it) }
    }

    fun loadPolls() {
        // Does nothing until live engagement has created a PollsController; each poll it reports
        // replaces pollState.
        pollsController.value?.loadPolls { pollState.value = it }
    }

    fun loadNonActivePoll() = loadPolls()

    fun clearPollState() {
        pollState.value = null
    }

    fun invalidateQnA() {
        // Restarts qNaPagerFlow with a new Pager and paging source.
        qNaGeneration.value++
    }

    fun createQnAController() {
        // Replaces any earlier controller with a new one; configureLiveEngagement calls it after
        // the chat and polls controllers.
        qNaController.value = QnAController()
    }

    override fun onCleared() {
        // Disposing stops the pending API callbacks from reaching the cleared model; the glue is
        // released afterwards.
        requests.dispose()
        playbackControlGlue.release()
    }
}
