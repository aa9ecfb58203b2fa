package tv.vhx.video

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.collectLatest
import tv.vhx.controllers.access.AccessController

// Runs all view-state collectors while the view lifecycle is at least STARTED.
internal suspend fun VideoDetailsFragment.observeVideoDetailsWhileStarted(viewLifecycleOwner: LifecycleOwner) {
    // Each child launch is cancelled when the view drops below STARTED and restarted on the next
    // start, so every collector re-subscribes and receives the current value again.
    viewLifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
        launch { collectVideoTabs() }
        launch { collectItemContent() }
        launch { collectItemDetailsViewState(this@observeVideoDetailsWhileStarted) }
        launch { collectLoading(this@observeVideoDetailsWhileStarted) }
        launch { collectCollapsedDetails(this@observeVideoDetailsWhileStarted) }
        launch { collectDialogMessage(this@observeVideoDetailsWhileStarted) }
        launch { model.playbackFailureReason.collectLatest { reason -> handleReason(this@observeVideoDetailsWhileStarted, reason) } }
        // isPosting is carried over from the previous state so a new controller does not reset an
        // in-flight post; a null controller clears the tab state.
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
                // Reads the latest value rather than the emitted controller, so this may query a
                // newer controller than the one being handled.
                val qna = model.qNaController.value?.getQnA()
                model.qNaController.value?.getSettings { settings ->
                    // The tab state is only touched once the Q&A itself could be loaded.
                    if (qna != null) {
                        _qNaTabState.value = if (controller != null) createQnATabState(settings) else null
                    }
                    viewLifecycleOwner.lifecycleScope.launch { updateQnAState(settings) }
                }
            }
            // Runs right after the launch, before the Q&A load above has finished.
            removeQnATabIfNotActive()
        } }
        launch { collectVideoContext(this@observeVideoDetailsWhileStarted) }
        launch { collectLiveChatPager() }
        launch { collectQnaPager() }
        launch { model.commentsPagerFlow.collectLatest { commentsPagingAdapter?.submitData(it) } }
        launch { model.playerViewState.collect(playerViewStateObserver) }
        launch { model.liveChatController.collectLatest { controller -> _liveChatTabState.value = controller?.let { VideoDetailTab.LiveChatTab.State(hasPermissionToComment = hasPermissionToInteract(), onAction = ::onLiveChatViewAction) } } }
        launch { model.pollsController.collectLatest { controller -> _pollsTabState.value = controller?.let { VideoDetailTab.PollsTab.State(adapter = pollsAdapter, onAction = ::onPollsAdapterAction) } } }
    }
}
