package tv.vhx.video

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.core.view.isVisible
import androidx.core.os.bundleOf
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import tv.vhx.StandIns
import tv.vhx.VHXApplication
import tv.vhx.browse.BrowseFragment
import tv.vhx.comment.CommentsPagingAdapter.CommentItem
import tv.vhx.home.HomeActivity
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.interactors.parentalgate.ParentalGateInteractor
import tv.vhx.navigation.NavigationOptions
import tv.vhx.search.SearchFragment
import tv.vhx.ui.item.ContextParent
import tv.vhx.video.player.PlaybackControlGlue
import tv.vhx.video.player.PlayerView.PlaybackState
import tv.vhx.video.playback.VHXPlayerService

@RunWith(RobolectricTestRunner::class)
class VideoDetailsTest {

    private val server = StandIns.ottServer()
    private val controller by lazy {
        VHXApplication.preferences.browsingEnabled = true
        Robolectric.buildActivity(HomeActivity::class.java).setup()
    }
    private val activity get() = controller.get()

    @After
    fun tearDown() = VHXApplication.player.releasePlayer()

    /** Runs the app (main thread, clock, background work) until [done], failing after 10 s. */
    private fun settle(done: () -> Boolean = { false }, rounds: Int = 0) {
        val end = System.currentTimeMillis() + 10_000
        var round = 0
        while (!(done() && round >= rounds) && (round < rounds || System.currentTimeMillis() < end)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            StandIns.awaitRx()
            Thread.sleep(5)
            round++
            if (rounds > 0 && round >= rounds && done()) return
        }
        assertTrue("timed out", done())
    }

    private fun open(fragment: VideoDetailsFragment): VideoDetailsFragment {
        activity.navigateToFragment(fragment, VideoDetailsFragment.TAG)
        settle({ fragment.isAdded && (fragment.model.videoContext.value != null || fragment.model.playbackFailureReason.value != null) })
        return fragment
    }

    private fun back() {
        activity.onBackPressedDispatcher.onBackPressed()
        settle({ true }, 5)
    }

    /** The device turned to [orientation] ("land" or "port"). */
    private fun rotate(orientation: String) {
        RuntimeEnvironment.setQualifiers("+$orientation")
        controller.configurationChange()
        settle({ true }, 5)
    }

    private val shown get() = activity.supportFragmentManager.findFragmentById(tv.vhx.R.id.home_container)

    /** Alice on [videoId] of season 1 or 2 after finishing it once, so up next is the season's other episode, made free. */
    private fun openEpisode(videoId: Long, vararg options: NavigationOptions): VideoDetailsFragment {
        StandIns.signIn(server, "alice@example.com", "alice-password")
        server.watch("alice@example.com", videoId, 1750)
        listOf(videoId, videoId + 1).forEach { server.video(it)!!.addProperty("is_free", true) }
        return open(VideoDetailsFragment.newInstance(videoId, ContextParent.Collection.Season(videoId / 10, "Season"), null, *options))
    }

    private fun tabs(fragment: VideoDetailsFragment) =
        (fragment.detailsBinding.viewPager.adapter as VideoPagerAdapter).currentList.map { it.javaClass.simpleName }

    /** V1, V13, V14, V16: a video opens through HomeActivity, plays, and shows its up-next and comments tabs. */
    @Test
    fun opensAVideoAndPlaysIt() {
        val fragment = open(VideoDetailsFragment.newInstance(111))
        assertEquals("Leaving Home", fragment.model.videoContext.value?.item?.title)
        settle({ fragment.model.playerViewState.value.playbackState == PlaybackState.PLAYING })
        settle({ tabs(fragment).isNotEmpty() })
        assertEquals(listOf("PlaybackSettingsTab", "CommentsTab"), tabs(fragment))
    }

    /** V17: the comments tab lists the video's comments from the API. */
    @Test
    fun commentsTabListsTheVideosComments() {
        StandIns.signIn(server, "alice@example.com", "alice-password")
        BrandInteractor.siteApiClient.video(111).postComment("What a start").blockingGet()
        val fragment = open(VideoDetailsFragment.newInstance(111))
        settle({ fragment.commentsPagingAdapter?.snapshot()?.any { (it as? CommentItem.Comment)?.comment?.contents == "What a start" } == true })
    }

    /** V12, V22: an unpaid customer on a locked video is asked the parental gate first, then offered the purchase. */
    @Test
    fun lockedVideoOffersThePurchaseBehindTheParentalGate() {
        val fragment = open(VideoDetailsFragment.newInstance(112))
        settle({ activity.supportFragmentManager.findFragmentByTag("ParentalGateDialog") != null })
        assertTrue(fragment.model.playbackFailureReason.value is VHXPlayerService.Reason.Unauthorized)
        assertEquals(null, fragment.parentFragmentManager.findFragmentByTag(AccessDeniedFragmentDialog.TAG))

        val gate = activity.supportFragmentManager.findFragmentByTag("ParentalGateDialog") as androidx.fragment.app.DialogFragment
        val dialog = gate.dialog as androidx.appcompat.app.AlertDialog
        val (a, b) = Regex("\\d+").findAll(dialog.findViewById<android.widget.TextView>(android.R.id.message)!!.text).map { it.value.toInt() }.toList()
        dialog.findViewById<android.widget.EditText>(tv.vhx.R.id.parental_gate_answer)!!.setText((a * b).toString())
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        settle({ fragment.parentFragmentManager.findFragmentByTag(AccessDeniedFragmentDialog.TAG) != null })
    }

    /** V12: past the customer's stream limit the host names the limit; Try again plays once a device is free. */
    @Test
    fun concurrentStreamLimitIsNamedAndTryAgainPlays() {
        StandIns.signIn(server, "alice@example.com", "alice-password")
        val params = com.valrebex.player.ott.api.DeliveryParams(com.valrebex.player.core.CodecHelper.StdResolution.HD_720, false, false, true)
        listOf("tv", "tablet").forEach { VHXPlayerService.delivery(111, params, it).blockingGet() }
        val fragment = open(VideoDetailsFragment.newInstance(111))
        settle({ ShadowDialog.getLatestDialog()?.isShowing == true })
        val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        assertTrue(dialog.findViewById<android.widget.TextView>(android.R.id.message)!!.text.contains("2 devices"))
        server.customers().first { it["email"].asString == "alice@example.com" }.addProperty("stream_limit", 3)
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        settle({ fragment.model.playerViewState.value.playbackState == PlaybackState.PLAYING })
    }

    /** V5 rule: shown controls hide after 3 s while playing, and stay while paused. */
    @Test
    fun controlsHideAfterThreeSecondsOnlyWhilePlaying() {
        val fragment = open(VideoDetailsFragment.newInstance(112)) // refused: nothing plays on its own
        val glue = fragment.model.playbackControlGlue
        settle({ glue.playbackFailureReason.value != null })
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3_500))
        glue.updateState { copy(playbackState = PlaybackState.PLAYING, showHUD = true, error = null) }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2_500))
        assertTrue(fragment.playerBinding.playerView.state.showHUD)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        assertFalse(glue.playerViewState.value.showHUD)

        glue.updateState { copy(playbackState = PlaybackState.PAUSED, showHUD = true) }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5_000))
        assertTrue(glue.playerViewState.value.showHUD)
    }

    /**
     * V4, V6, V7, V11: a fullscreen start asks for landscape; back leaves fullscreen once the phone is turned back;
     * skip shows with a next or previous video and MEDIA_NEXT skips; back steps back through the history, then leaves.
     */
    @Test
    fun rotationSkipAndBackPressOrder() {
        val fragment = openEpisode(111, NavigationOptions.FULLSCREEN)
        val skipNext = fragment.playerBinding.playerView.findViewById<View>(tv.vhx.R.id.player_skip_next)
        val skipPrevious = fragment.playerBinding.playerView.findViewById<View>(tv.vhx.R.id.player_skip_previous)
        settle({ fragment.model.playerViewState.value.isFullscreen && skipNext.isVisible })
        assertFalse(skipPrevious.isVisible)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.requestedOrientation)
        rotate("land")
        back()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.requestedOrientation)
        rotate("port")
        settle({ fragment.constraints.state == VideoDetailConstraints.State.EXPANDED && !fragment.model.playerViewState.value.isFullscreen })

        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT))
        settle({ fragment.model.videoContext.value?.item?.id == 112L && skipPrevious.isVisible })
        back()
        settle({ fragment.model.videoContext.value?.item?.id == 111L })
        back()
        assertFalse(fragment.isAdded)
    }

    /** V8: Search opened from the video collapses it into the mini-player above; expand returns; a video opened expands it; close leaves Search. */
    @Test
    fun otherScreensCollapseTheVideoIntoTheMiniPlayer() {
        val fragment = open(VideoDetailsFragment.newInstance(111))
        val search = { activity.findViewById<Toolbar>(tv.vhx.R.id.home_toolbar).menu.performIdentifierAction(tv.vhx.R.id.home_menu_search, 0); settle({ true }, 5) }
        search()
        assertTrue(shown is SearchFragment)
        assertEquals(VideoDetailConstraints.State.COLLAPSED, fragment.constraints.state)
        assertTrue(fragment.playerBinding.collapsedBar.isShown)
        fragment.playerBinding.collapsedInfoContainer.performClick()
        settle({ shown === fragment && fragment.constraints.state == VideoDetailConstraints.State.EXPANDED })

        search()
        activity.navigateToFragment(VideoDetailsFragment.newInstance(301), "301")
        settle({ shown === fragment && fragment.model.videoContext.value?.item?.id == 301L && !fragment.constraints.isCollapsed })

        search()
        fragment.playerBinding.collapsedCloseButton.performClick()
        settle({ !fragment.isAdded })
        assertTrue(shown is SearchFragment)
        back()
        assertTrue(shown is BrowseFragment)
    }

    /** V9: leaving the app while the video plays enters picture-in-picture, whose play/pause action pauses it. */
    @Test
    fun leavingTheAppWhilePlayingEntersPictureInPicture() {
        shadowOf(activity.packageManager).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true)
        val fragment = open(VideoDetailsFragment.newInstance(111))
        settle({ fragment.model.playerViewState.value.playbackState == PlaybackState.PLAYING })
        controller.userLeaving().pause()
        assertTrue(activity.isInPictureInPictureMode)
        activity.onPictureInPictureModeChanged(true, activity.resources.configuration) // as the system does
        activity.sendBroadcast(Intent("media_control").setPackage(activity.packageName))
        settle({ fragment.model.playerViewState.value.playbackState == PlaybackState.PAUSED })
    }

    /** I2: an episode played to its end records the next one of its season. */
    @Test
    fun aFinishedEpisodeRecordsTheNextOne() {
        val fragment = openEpisode(121)
        settle({ fragment.model.playerViewState.value.playbackState == PlaybackState.ENDED })
        StandIns.awaitRx()
        assertEquals(122L, BrandInteractor.siteApiClient.siteStorage.localResumeInfo().get(12).blockingGet().videoId)
    }

    /** V6 rule: a tablet in landscape shows the details in the side bar. */
    @Test
    @Config(qualifiers = "w1280dp-h800dp-land")
    fun tabletLandscapeUsesTheSideBar() {
        val fragment = open(VideoDetailsFragment.newInstance(111))
        settle({ fragment.constraints.state == VideoDetailConstraints.State.SIDE_BAR })
    }

    /** V2, V14 rule: a live event with live engagement swaps comments for its live tabs; without it only up next shows. */
    @Test
    fun tabSetFollowsTheLiveConfiguration() {
        val plain = open(VideoDetailsFragment.newInstanceForLiveEvent(401))
        settle({ tabs(plain).isNotEmpty() })
        assertEquals(listOf("PlaybackSettingsTab"), tabs(plain))

        server.find("live_events", 402)!!.addProperty("include_live_engagement", true)
        val live = open(VideoDetailsFragment.newInstanceForLiveEvent(402))
        settle({ "LiveChatTab" in tabs(live) })
        assertEquals("PlaybackSettingsTab", tabs(live).first())
        assertFalse("CommentsTab" in tabs(live))
    }
}
