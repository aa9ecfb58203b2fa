package tv.vhx.video

import androidx.core.os.bundleOf
import androidx.fragment.app.setFragmentResult
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import tv.vhx.BaseFragment
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.response.ErrorResponse
import tv.vhx.comment.CommentBox
import tv.vhx.comment.CommentSortBottomSheetDialog
import tv.vhx.comment.CommentsView
import tv.vhx.comment.PollsView
import tv.vhx.controllers.CommentsController
import tv.vhx.controllers.LiveChatController
import tv.vhx.controllers.PollsController
import tv.vhx.controllers.QnAController
import tv.vhx.controllers.access.AccessResult
import tv.vhx.dialog.showFileNotFoundError
import tv.vhx.dialog.showUnsupportedDrmError
import tv.vhx.navigation.toNavigationTarget
import tv.vhx.ui.access.UserNameInputGateFragment
import tv.vhx.ui.item.ContextParent
import tv.vhx.util.download.DLManager
import tv.vhx.video.playback.VHXPlayerService
import tv.vhx.video.playback.preferences.SubtitlesDialog

class VideoDetailsFragment : BaseFragment() {

    //region Companion

    companion object {
        /**
         * Keys and values in the concurrent-view result bundle; the receiving side must use the
         * same strings.
         */
        private const val CONCURRENT_VIEW_REQUEST = "concurrent_view"
        private const val CONCURRENT_VIEW_ACTION_KEY = "concurrent_action_key"
        private const val CONCURRENT_VIEW_ALTERNATIVE_ACTION = "device_count"
        private const val CONCURRENT_VIEW_VIDEO_ID_KEY = "video_id"
        private const val IS_TRAILER_KEY = "is_trailer"
        private const val SOURCE_KEY = "source_tag"
        /**
         * The same tag is used to show and to find the dialog, so changing it in one place breaks
         * dismissal.
         */
        private const val SUBTITLES_DIALOG_TAG = "tv.vhx.video.playback.preferences.SubtitlesDialog"
    }

    //endregion

    //region Model

    private val _commentsTabState: MutableStateFlow<VideoDetailTab.CommentsTab.State?> =
        MutableStateFlow(value = null)
    private val _liveChatTabState: MutableStateFlow<VideoDetailTab.LiveChatTab.State?> =
        MutableStateFlow(value = null)
    private val _qNaTabState: MutableStateFlow<VideoDetailTab.QnATab.State?> =
        MutableStateFlow(value = null)
    private val _pollsTabState: MutableStateFlow<VideoDetailTab.PollsTab.State?> =
        MutableStateFlow(value = null)

    //endregion

    //region Orientation

    private val orientationManager: OrientationManager

    //endregion

    //region UI Actions

    private val videoDetailsUiActions: VideoDetailsUiActions

    //endregion

    //region Comment Box

    private fun closeCommentFragmentAndHideSoftKeyboard() {
        // Runs on the main dispatcher because it touches views; the keyboard is hidden before any
        // tab change.
        lifecycleScope.launch(Dispatchers.Main) {
            findViewById<CommentBox>(R.id.comment_box)?.hideKeyboard()

            // Fall back to the first tab when no comment detail was open.
            if (!closeCommentDetailFragmentIfOpen()) {
                // closeCommentDetailFragmentIfOpen returns true only when it closed something, so
                // the pager resets to the first tab only when no comment detail was open.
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

    /**
     * If no dialog with that tag exists, the safe cast yields null and nothing is dismissed.
     */
    private fun dismissSubtitlesDialog() {
        (childFragmentManager.findFragmentByTag(SUBTITLES_DIALOG_TAG) as? SubtitlesDialog)?.dismiss()
    }

    //endregion

    //region Error Handling/UI

    internal fun handleError(error: VHXPlayerService.Reason) {

        when (error) {
            VHXPlayerService.Reason.FileNotFound -> {
                // Positive starts the download again and negative stops it; both do nothing when
                // the current item has no id.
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
                // For a product parent a missing video is turned into a purchase prompt instead of
                // an error; if the video context is null, nothing is shown.
                if (contextParent is ContextParent.Product) {
                    model.videoContext.value?.let { videoContext ->
                        videoDetailsUiActions.onAccessDenied(
                            result = AccessResult.AccessDenied.RequiresPurchase(
                                context = videoContext
                            )
                        )
                    }
                } else {
                    // Outside a product, the generic error toast is followed by leaving the
                    // screen.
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
        // Orientation is restored first; the player is then removed only for full videos, so a
        // trailer keeps its player.
        orientationManager.undoOrientationChanges()
        if (!isTrailer()) {
            VHXApplication.player.removeVideoPlayer()
        }

        val bundle = bundleOf(
            CONCURRENT_VIEW_ACTION_KEY to CONCURRENT_VIEW_ALTERNATIVE_ACTION,
            CONCURRENT_VIEW_VIDEO_ID_KEY to model.videoContext.value?.item?.id,
            IS_TRAILER_KEY to isTrailer(),
            SOURCE_KEY to tag
        )
        // The limit goes under the CONCURRENT_VIEW_ALTERNATIVE_ACTION key, whose string is also
        // the value stored under CONCURRENT_VIEW_ACTION_KEY; with no limit in the error details,
        // the bundle has no entry for that key.
        errorResponse.details?.limit?.let { limit ->
            bundle.putInt(CONCURRENT_VIEW_ALTERNATIVE_ACTION, limit)
        }

        // setFragmentResult delivers through parentFragmentManager, so a listener there must be
        // registered for CONCURRENT_VIEW_REQUEST.
        setFragmentResult(CONCURRENT_VIEW_REQUEST, bundle)
    }

    //endregion

    //region Comments

    private fun updateCommentsViewIsPostingState(isPosting: Boolean) {
        // copy on a null state yields null, so a tab whose state was never set stays unset; the
        // polls state is not touched here.
        _commentsTabState.value = _commentsTabState.value?.copy(isPosting = isPosting)
        _liveChatTabState.value = _liveChatTabState.value?.copy(isPosting = isPosting)
        _qNaTabState.value = _qNaTabState.value?.copy(isPosting = isPosting)
    }

    internal fun onCommentsViewAction(action: CommentsView.CommentsAction) {
        when (action) {
            is CommentsView.CommentsAction.Post -> {
                // The posting flag is set before the request and cleared in the callback before
                // the result is handled, whatever the outcome.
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
                            // Only comments refresh their paging adapter after a post; nothing
                            // happens if the adapter is null.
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
        // Only OnItemSelected is handled; a user who can interact and has a username posts the
        // answer, one without a username is sent to the username gate, and a user without
        // permission gets the access-denied flow.
        when (action) {
            is PollsView.PollsAction.OnItemSelected -> {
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
                                    isPosting = true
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
                        // An empty name counts as having no username.
                        val userName = VHXApplication.preferences.userNameOrEmpty
                        val hasUserName = userName.isNotEmpty()

                        when {
                            hasUserName -> {
                                postAnswer(action = action)
                            }

                            // The answer is not posted here; after entering a name the user has to
                            // select the option again.
                            !hasUserName -> {
                                // Authenticate with username.
                                val target = UserNameInputGateFragment().toNavigationTarget()

                                videoDetailsUiActions.navigateTo(target = target)
                            }
                        }
                    }

                    !isMember -> {
                        // Exceptions from the denial flow are printed and swallowed, so a poll tap
                        // never crashes the screen.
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

                model.liveChatController.value?.post(content = action.content) { result ->
                    updateCommentsViewIsPostingState(isPosting = false)

                    when (result) {
                        is LiveChatController.Result.Failed -> {
                            videoDetailsUiActions.showPostCommentErrorMessage(reason = result.reason)
                        }

                        LiveChatController.Result.NeedPermission -> {
                            model.onCommentAccessDenied()
                        }

                        // Unlike comments, a successful live chat post triggers no refresh.
                        LiveChatController.Result.Success -> {
                            // Nothing to do.
                        }
                    }
                }
            }

            is CommentsView.CommentsAction.RequestPermission -> model.onCommentAccessDenied()

            is CommentsView.CommentsAction.RequestUserName -> {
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

                    model.qNaController.value?.post(
                        content = action.content,
                        askAnonymously = action.askAnonymously
                    ) { result, isSubmitted ->
                        updateCommentsViewIsPostingState(isPosting = false)

                        when (result) {
                            is QnAController.Result.Success -> {
                                // A success with isSubmitted false shows no toast.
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
                    CommentSortBottomSheetDialog(
                        fragmentManager = parentFragmentManager
                    ).also {
                        // The sort choice lives on QnAController itself, not on this fragment, so
                        // every instance reads and writes the same value.
                        it.setSelectedSortOption(selectedSortOption = QnAController.selectedSortOption)

                        it.setItemSelectedListener(onItemSelected = { sortOption ->
                            // Set selected option label.
                            when (sortOption) {
                                CommentSortBottomSheetDialog.SortOption.Popular -> {
                                    QnAController.selectedSortOption = CommentSortBottomSheetDialog.ItemOption.POPULAR
                                    _qNaTabState.value = _qNaTabState.value?.copy(
                                        sortOptionLabel = CommentSortBottomSheetDialog.ItemOption.POPULAR.label
                                    )
                                }
                                CommentSortBottomSheetDialog.SortOption.Newest -> {
                                    QnAController.selectedSortOption = CommentSortBottomSheetDialog.ItemOption.NEWEST
                                    _qNaTabState.value = _qNaTabState.value?.copy(
                                        sortOptionLabel = CommentSortBottomSheetDialog.ItemOption.NEWEST.label
                                    )
                                }
                                // Oldest leaves the stored option and label unchanged, but the QnA
                                // list is still invalidated below.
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

    //endregion
}
