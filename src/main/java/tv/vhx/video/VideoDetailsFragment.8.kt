package tv.vhx.video

import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.lifecycleScope
import com.valrebex.player.ott.models.video.OttVideo
import tv.vhx.BaseFragment
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.AnalyticsItemType
import tv.vhx.api.analytics.Screen
import tv.vhx.controllers.access.AccessController
import tv.vhx.extension.debugLog
import tv.vhx.navigation.NavigationOptions
import tv.vhx.ui.item.ContextParent
import tv.vhx.util.DeepLinkHelper
import tv.vhx.video.playback.VHXPlayerService
import tv.vhx.video.player.PlaybackControlGlue

class VideoDetailsFragment : BaseFragment() {

    private lateinit var playbackControlGlue: PlaybackControlGlue

    companion object {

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
            val fragment = VideoDetailsFragment()
            // Trailers always start fullscreen. A resumeTime of -1 marks "no resume position" for
            // loadVideoFromBundle.
            fragment.arguments = bundleOf(
                "videoId" to videoId,
                "contextParent" to contextParent,
                "startFullscreen" to (options.contains(NavigationOptions.FULLSCREEN) || options.contains(
                    NavigationOptions.TRAILER
                )),
                "isTrailer" to options.contains(NavigationOptions.TRAILER),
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
            val fragment = VideoDetailsFragment()
            fragment.arguments = bundleOf(
                "liveEventIdExtra" to liveEventId,
                "contextParent" to ContextParent.LiveEvent(liveEventId, parent = contextParent),
                "startFullscreen" to (options.contains(NavigationOptions.FULLSCREEN))
            )
            return fragment
        }
    }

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

    private val videoDetailsUiActions = object : VideoDetailsViewModel.UiActions {


    }

    /**
     * Send a screen event for the video on analytics.
     * ContextParent is found using [VideoDetailsFragment.getContextParent] or, if that is null, a fallback of
     * ContextParent.Product from the video's first unlocked product id or else its first product id.
     */
    private fun sendScreenEvent(video: OttVideo) {
        // Use existing ContextParent value if available
        var contextParent = getContextParent()

        // Else ContextParent.Product from video (if available)
        if (contextParent == null) {
            // A product the user has unlocked is preferred, then any product. The result stays
            // null when productIds is null or empty.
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
        // A null or empty product list yields null.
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
        // Runs only once the fragment is started, so playbackControlGlue and model are expected to
        // be ready. Arguments are replaced first so that every read below sees the new bundle.
        lifecycleScope.launchWhenStarted {
            this@VideoDetailsFragment.arguments = args

            // Video bundles carry no "liveEventIdExtra", so getLong returns 0, and 0 means "not a
            // live event" in the checks below.
            val liveEventIdExtra = requireArguments().getLong("liveEventIdExtra")
            val videoId = requireArguments().getLong("videoId")
            // When the deep-link open-only flag is set, loadVideo is called with false as its
            // second argument.
            val isTrailer = requireArguments().getBoolean("isOpenOnly")
            // The -1 written by newInstance when there are no deep-link parameters becomes null
            // here, so no resume position is passed on.
            val resumeTime = requireArguments().getLong("resumeTime").takeIf { it > -1 }
            val loadedVideoId = model.videoContext.value?.item?.id

            // The live event branch is tested first, so a bundle with a non-zero live event id
            // never reaches the video branch through that route.
            when {
                liveEventIdExtra != 0L && (loadedVideoId == null || liveEventIdExtra != loadedVideoId) -> {
                    model.loadLiveEvent(liveEventIdExtra)
                }
                loadedVideoId == null || videoId != loadedVideoId -> {
                    playbackControlGlue.deepLinkParameters = DeepLinkHelper.DeepLinkParameters(
                        isTrailer,
                        resumeTime
                    )
                    if (isTrailer) model.loadVideo(videoId, false) else model.loadVideo(videoId)
                }
                else -> {
                    // The same item is already loaded, so playback restarts from the player's
                    // current position instead of reloading.
                    model.restartPlayback(playbackControlGlue.playerAdapter.currentPosition)
                }
            }
            // Expand only if the panel is collapsed, telling it whether the item now loaded
            // matches the requested videoId.
            if (constraints.isCollapsed) videoDetailsUiActions.expand(model.videoContext.value?.item?.id == videoId)
        }
    }

    /**
     * Remove the Comment Detail view if it is open.
     *
     * @return true if CommentDetail fragment was found else false
     */
    private fun closeCommentDetailFragmentIfOpen(): Boolean {
        // popBackStackImmediate throws IllegalStateException once state has been saved, and this
        // is reported as "not closed".
        return try {
            // The named entry and everything above it are popped. Returns true only if that entry
            // was on the back stack.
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

    interface OnTryAgainListener {
        fun onTryPlayAgain()
    }
}
