/*
 * Turns the video-details model flows into tab states, pager data and player updates for the
 * fragment while its view is started. Each flow gets its own collector inside repeatOnLifecycle,
 * so all of them are cancelled when the view drops below STARTED and relaunched when it starts
 * again. The collectors write into the fragment's tab-state flows, and renderPoll builds the polls
 * state and fills the matching adapter.
 */
package tv.vhx.video

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import tv.vhx.api.models.live.LiveEngagementFirebaseProvider
import tv.vhx.api.models.live.Poll
import tv.vhx.controllers.access.AccessController

// Runs all view-state collectors while the view lifecycle is at least STARTED.
internal suspend fun VideoDetailsFragment.observeVideoDetailsWhileStarted(viewLifecycleOwner: LifecycleOwner) {
    // repeatOnLifecycle suspends until the lifecycle is destroyed, so code after this call runs
    // only then.
    viewLifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
        launch { collectVideoTabs() }
        launch { collectItemContent() }
        launch { collectItemDetailsViewState(this@observeVideoDetailsWhileStarted) }
        launch { collectLoading(this@observeVideoDetailsWhileStarted) }
        launch { collectCollapsedDetails(this@observeVideoDetailsWhileStarted) }
        launch { collectDialogMessage(this@observeVideoDetailsWhileStarted) }
        launch { model.playbackFailureReason.collectLatest { reason -> handleReason(this@observeVideoDetailsWhileStarted, reason) } }
        // collectLatest drops work for an older controller. isPosting is carried over from the
        // previous state so that a new emission does not reset a post in progress, and a null
        // controller clears the tab state.
        launch { model.commentsController.collectLatest { controller ->
            _commentsTabState.value = controller?.let { controller ->
                VideoDetailTab.CommentsTab.State(
                    hasPermissionToComment = AccessController.canComment(controller.itemContext),
                    isPosting = _commentsTabState.value?.isPosting ?: false,
                    onAction = this@observeVideoDetailsWhileStarted::onCommentsViewAction
                )
            }
        } }
        launch { model.qNaController.collectLatest { controller ->
            lifecycleScope.launch(Dispatchers.IO) {
                val qna = model.qNaController.value?.getQnA()
                model.qNaController.value?.getSettings { settings ->
                    // The tab state is only touched once the Q&A itself could be loaded.
                    if (qna != null) {
                        _qNaTabState.value = if (controller != null) createQnATabState(settings) else null
                    }
                    // Settings are applied back in the view lifecycle scope, whose dispatcher is
                    // the main thread.
                    viewLifecycleOwner.lifecycleScope.launch { updateQnAState(settings) }
                }
            }
            removeQnATabIfNotActive()
        } }
        launch { collectVideoContext(this@observeVideoDetailsWhileStarted) }
        launch { collectLiveChatPager() }
        launch { collectQnaPager() }
        launch { model.commentsPagerFlow.collectLatest { commentsPagingAdapter?.submitData(it) } }
        launch { model.playerViewState.collect(playerViewStateObserver) }
        launch { model.liveChatController.collectLatest { controller -> _liveChatTabState.value = controller?.let { VideoDetailTab.LiveChatTab.State(hasPermissionToComment = hasPermissionToInteract(), onAction = ::onLiveChatViewAction) } } }
        // The fullscreen flag serves only as a trigger: each change to it, and each new Q&A state,
        // re-emits the current Q&A state so the floating button is refreshed. A null state leaves
        // the button untouched.
        launch { combine(model.playerViewState.map { it.isFullscreen }.distinctUntilChanged(), _qNaTabState) { _, qna -> qna }.collect { qna -> qna?.let { updateFloatingButton(VideoDetailTab.QnATab(it)) } } }
        // A poll reaches renderPoll only while a polls controller exists; otherwise null is
        // passed, which clears the polls tab.
        launch { combine(model.pollsController, model.pollState) { controller, poll -> poll.takeIf { controller != null } }.collect { renderPoll(it) } }
    }
}

/**
 * Shows the loaded [poll] in the polls tab as a change to it does: its question, whether the
 * customer answered, its answers while open, its results once closed, or its image once archived.
 * Without a poll there is no polls tab.
 */
private fun VideoDetailsFragment.renderPoll(poll: Poll?) {
    val currentUserId = LiveEngagementFirebaseProvider.getFirebaseInfo().currentUserId
    // The user's vote is the first option whose votes map has an entry for the current user id.
    val voted = poll?.options?.find { it.votes?.get(currentUserId) != null }
    // When a vote is found, exactly that option becomes selected; when none is found, the existing
    // isSelected flags stay as they were.
    if (voted != null) poll?.options?.forEach { it.isSelected = it.id == voted.id }
    // Only an opened poll uses the answer adapter; closed, archived, unknown or missing polls use
    // the results adapter.
    val adapter = if (poll?.state == Poll.STATE_OPENED) pollsAdapter else pollsResultAdapter
    _pollsTabState.value = poll?.let {
        VideoDetailTab.PollsTab.State(
            question = it.question ?: "",
            state = it.state ?: "",
            isChoiceMade = it.options?.any { answer -> answer.isSelected == true } == true,
            adapter = adapter,
            onAction = ::onPollsAdapterAction
        )
    }
    // With no poll, the adapter receives null options.
    adapter?.submitData(poll?.options)
}
