package tv.vhx.video

import android.os.Bundle
import android.view.View
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.view.postDelayed
import androidx.lifecycle.lifecycleScope
import androidx.viewpager2.widget.ViewPager2
import com.google.firebase.database.ValueEventListener
import com.valrebex.player.chromecast.CastManagerListener
import com.valrebex.player.core.VimeoVideoPlayerListener
import com.valrebex.player.ott.models.video.OttVideo
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import tv.vhx.BaseFragment
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.client.remote.AccessApiClient
import tv.vhx.api.models.live.LiveEngagementFirebaseProvider
import tv.vhx.api.models.live.QnASettings
import tv.vhx.controllers.QnAController
import tv.vhx.controllers.access.AccessController
import tv.vhx.databinding.FragmentVideoDetailBinding
import tv.vhx.extension.onClick
import tv.vhx.extension.setViewCutoutInsetListener
import tv.vhx.interactors.parentalgate.ParentalGateInteractor
import tv.vhx.navigation.NavigationController
import tv.vhx.ui.item.ItemContext
import tv.vhx.util.Device
import tv.vhx.video.player.PlaybackControlGlue

class VideoDetailsFragment : BaseFragment() {

    private var _detailsBinding: FragmentVideoDetailBinding? = null

    private lateinit var videoPlayerListener: VimeoVideoPlayerListener
    private lateinit var castManagerListener: CastManagerListener
    private lateinit var playbackControlGlue: PlaybackControlGlue
    private lateinit var _commentsTabState: MutableStateFlow<VideoDetailTab.CommentsTab.State?>
    private lateinit var _liveChatTabState: MutableStateFlow<VideoDetailTab.LiveChatTab.State?>
    private lateinit var _pollsTabState: MutableStateFlow<VideoDetailTab.PollsTab.State?>
    private lateinit var _qNaTabState: MutableStateFlow<VideoDetailTab.QnATab.State?>

    private lateinit var videoDetailsUiActions: VideoDetailsViewModel.UiActions

    // Live engagement global listeners
    private lateinit var liveChatEventListener: LiveEngagementFirebaseProvider.EventListener
    private lateinit var chatValueEventListener: ValueEventListener
    private lateinit var pollsValueEventListener: ValueEventListener
    private lateinit var bannedUsersEventListener: ValueEventListener
    private lateinit var qNaValueEventListener: ValueEventListener
    private lateinit var qNaEventListener: LiveEngagementFirebaseProvider.EventListener
    private lateinit var pollsEventListener: LiveEngagementFirebaseProvider.EventListener


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        model.setUiActions(videoDetailsUiActions)

        setupTransportControls()

        setupCollapsedDetailsViews()

        initSideBarAnimationForTablet()

        val ctx = view.context
        val minScreenSize = Device.getSmallerScreenDimension()
        constraints = VideoDetailConstraints(ctx, minScreenSize)

        detailsBinding.viewPager.adapter = VideoPagerAdapter(::onPageTabSelected, ::onPageTabRefreshed)
        detailsBinding.tabLayout.syncWith(detailsBinding.viewPager)

        playerBinding.videoCloseButton.apply {
            onClick {
                homeActivity?.showVideoPlayer(false)
                // Closing hides the player and releases the shared application player, not just
                // this screen's view.
                VHXApplication.getPlayer().releasePlayer()
            }
        }

        // Collection runs in the view's lifecycle scope and is cancelled when the view is
        // destroyed, not when the fragment is.
        viewLifecycleOwner.lifecycleScope.launch {
            observeTabStates(viewLifecycleOwner, videoDetailsUiActions)
        }

        VHXApplication.getCastManager()?.addCastManagerListener(castManagerListener)

        VHXApplication.getPlayer().addVideoPlayerListener(videoPlayerListener)

        playerBinding.videoCloseButtonContainer.setViewCutoutInsetListener()

        playbackControlGlue.addMediaRouteCallback()

        // These LiveData observers are bound to the view lifecycle, so they stop when the view is
        // destroyed.
        AccessApiClient.unlockedProductIdsLiveData.observe(viewLifecycleOwner) {
            model.updateCallToActions()
            updateCommentsPermission()
        }

        AccessApiClient.getCustomerLiveData().observe(viewLifecycleOwner) {
            liveChatPagingAdapter?.refresh()
        }

        AccessApiClient.unsentReceiptLiveData.observe(viewLifecycleOwner) {
            model.updateCallToActions()
        }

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

        detailsBinding.viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                // Selecting a page clears that page's notification icon.
                removeTabNotificationIcon()
                view.invalidate()
            }
        })
    }

    private fun hasPermissionToInteract(): Boolean {
        val videoContext: ItemContext<OttVideo>? = model.videoContext.value

        // Without a loaded video context nobody may interact.
        return videoContext?.let {
            // Registration is required only on an explicit true. A null setting lets anyone
            // interact.
            if (LiveEngagementFirebaseProvider.getLiveEngagementRegistrationRequired() == true) {
                AccessController.canComment(videoContext)
            } else {
                true
            }
        } ?: run { false }
    }

    private fun setupLiveEngagementListeners() {
        // Any listeners registered earlier are cleared first, then this fragment's listeners are
        // set.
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

    private fun createQnATabState(settings: QnASettings? = null): VideoDetailTab.QnATab.State {
        return VideoDetailTab.QnATab.State(
                enabled = hasPermissionToInteract(),
                selectedSortOptionTextId = QnAController.getSelectedSortOption().label,
                isPosting = _qNaTabState.value?.isPosting ?: false,
                anonymousQuestionsDisabled = settings?.isAnonymousQuestionsDisabled == true,
                showNotificationIcon = !Device.isTablet || !isInFullscreen(),
                onQnAPosted = ::onQnAPosted
        )
    }

    private fun removeTabNotificationIcon() {
        val adapter = detailsBinding.viewPager.adapter as? VideoPagerAdapter
        val tab = adapter?.currentList?.get(detailsBinding.viewPager.currentItem)
        when (tab) {
            is VideoDetailTab.PollsTab -> {
                // Copying a null state yields null, so a tab whose state was never set stays
                // unset.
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
        }
    }

    private fun updateFloatingButton(tab: VideoDetailTab) {
        // This reads the nullable binding, so once the view is gone this is false and the apply
        // block below is skipped.
        val isLiveEngagementVisible = _detailsBinding?.liveEngagementButton?.visibility == View.VISIBLE

        // The button is shown only on a tablet in fullscreen while it is hidden. Every time it is
        // shown, it is hidden again 5000 ms later.
        if (Device.isTablet && isInFullscreen() && !isLiveEngagementVisible) {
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
                // A resource id of 0 marks a tab with no icon. The button is then shown with no
                // image instead of looking up resource 0.
                val drawable = if (drawableResId == 0) null else AppCompatResources.getDrawable(it, drawableResId)
                _detailsBinding?.liveEngagementButton?.apply {
                    setImageDrawable(drawable)
                    visibility = View.VISIBLE
                    postDelayed(5000L) {
                        visibility = View.GONE
                    }
                    onClick {
                        // This clears the icon of whichever page the pager currently shows, not
                        // necessarily `tab`. Comments and other tabs do nothing on click.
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
                        }
                    }
                }
            }
        }
    }

    private fun updateTabsNotificationIcon(videoTabs: List<VideoDetailTab>, currentPosition: Int) {
        videoTabs.forEachIndexed { index, tab ->
            when (tab) {
                is VideoDetailTab.PollsTab -> {
                    // The selected tab never shows the icon. Any other tab shows it only while its
                    // state flow holds true, and a null state counts as false.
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
            }
        }
    }

}
