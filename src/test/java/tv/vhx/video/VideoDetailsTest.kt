package tv.vhx.video

import android.content.DialogInterface
import android.content.pm.ActivityInfo
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.database.FirebaseDatabase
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import stubs.ott.grantPurchase
import tv.vhx.StandIns
import tv.vhx.VHXApplication
import tv.vhx.comment.CommentsPagingAdapter.CommentItem
import tv.vhx.home.HomeActivity
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.interactors.parentalgate.ParentalGateInteractor
import tv.vhx.navigation.NavigationOptions
import tv.vhx.ui.access.GateFragment
import tv.vhx.ui.item.ContextParent
import tv.vhx.ui.item.listing.ItemsPagingAdapter.ListItem
import tv.vhx.video.player.PlaybackControlGlue
import tv.vhx.video.player.PlayerView.PlaybackState
import tv.vhx.video.playback.VHXPlayerService

@RunWith(RobolectricTestRunner::class)
class VideoDetailsTest {

    private val server = StandIns.ottServer()
    private val activity by lazy {
        VHXApplication.preferences.browsingEnabled = true
        Robolectric.buildActivity(HomeActivity::class.java).setup().get()
    }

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

    /** V12: past the customer's stream limit the screen hands the limit to its host. */
    @Test
    fun concurrentStreamLimitReachesTheHost() {
        StandIns.signIn(server, "alice@example.com", "alice-password")
        val params = com.valrebex.player.ott.api.DeliveryParams(com.valrebex.player.core.CodecHelper.StdResolution.HD_720, false, false, true)
        listOf("tv", "tablet").forEach { VHXPlayerService.delivery(111, params, it).blockingGet() }
        var result: android.os.Bundle? = null
        activity.supportFragmentManager.setFragmentResultListener("concurrent_view", activity) { _, bundle -> result = bundle }
        open(VideoDetailsFragment.newInstance(111))
        settle({ result != null })
        assertEquals(2, result!!.getInt("device_count"))
        assertEquals(111L, result!!.getLong("video_id"))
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

    /** V6, V7 rules: a fullscreen start goes landscape; back first leaves fullscreen, then steps back through the history, then lets the host go. */
    @Test
    fun fullscreenLayoutAndBackPressOrder() {
        val fragment = open(VideoDetailsFragment.newInstance(111, options = arrayOf(NavigationOptions.FULLSCREEN)))
        settle({ fragment.model.playerViewState.value.isFullscreen })
        assertEquals(VideoDetailConstraints.State.FULL_SCREEN, fragment.constraints.state)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.requestedOrientation)

        assertTrue(fragment.onBackPressed())
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.requestedOrientation)

        fragment.model.playbackControlGlue.notifyFullscreenStateChanged(false)
        fragment.model.videoHistoryBackStack.push(301)
        assertTrue(fragment.onBackPressed())
        settle({ fragment.model.videoContext.value?.item?.id == 301L })
        assertFalse(fragment.onBackPressed())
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

    private fun answerGate() {
        settle({ activity.supportFragmentManager.findFragmentByTag("ParentalGateDialog") != null })
        val dialog = (activity.supportFragmentManager.findFragmentByTag("ParentalGateDialog") as DialogFragment).dialog as AlertDialog
        val (a, b) = Regex("\\d+").findAll(dialog.findViewById<TextView>(android.R.id.message)!!.text).map { it.value.toInt() }.toList()
        dialog.findViewById<EditText>(tv.vhx.R.id.parental_gate_answer)!!.setText((a * b).toString())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle({ activity.supportFragmentManager.findFragmentByTag("ParentalGateDialog") == null })
    }

    /** The view of the screen showing [text], once there is one. */
    private fun VideoDetailsFragment.find(text: String): View? {
        fun find(view: View): View? = if (view is TextView && view.text == text) view
            else (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
        return find(requireView())
    }

    private fun VideoDetailsFragment.tap(text: String) {
        settle({ find(text) != null })
        find(text)!!.performClick()
    }

    /** V16: up next lists the other videos of the collection the video was reached from, without an account too. */
    @Test
    fun upNextListsTheOtherVideosOfTheParentCollection() {
        val fragment = open(VideoDetailsFragment.newInstance(301, ContextParent.Collection.Category(3, "Shorts")))
        settle({ fragment.itemsPagingAdapter.snapshot().isNotEmpty() })
        assertEquals(listOf("Small Hours"), fragment.itemsPagingAdapter.snapshot().map { (it as ListItem.Item).itemContext.item.title })
    }

    /** V22: the prompt names the plan that unlocks the video with its price, and subscribing goes on at the gate. */
    @Test
    fun thePurchasePromptNamesThePlanAndItsPriceAndLeadsToTheGate() {
        open(VideoDetailsFragment.newInstance(112))
        answerGate()
        settle({ activity.supportFragmentManager.findFragmentByTag(AccessDeniedFragmentDialog.TAG) != null })
        val prompt = (activity.supportFragmentManager.findFragmentByTag(AccessDeniedFragmentDialog.TAG) as DialogFragment).dialog as AlertDialog
        val text = prompt.findViewById<TextView>(android.R.id.message)!!.text.toString()
        assertTrue(text, "Monthly plan: \$4.99" in text && "sold separately" !in text)
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle({ activity.supportFragmentManager.findFragmentById(tv.vhx.R.id.home_container) is GateFragment })
    }

    /** V22, V24: Add to My List waits for the parental gate, then says it is done; Watch next opens the next video. */
    @Test
    fun callToActionsAddToMyListBehindTheGateAndWatchTheNextVideo() {
        StandIns.signIn(server, "alice@example.com", "alice-password")
        val fragment = open(VideoDetailsFragment.newInstance(111, ContextParent.Collection.Season(11, "Season 1")))
        fragment.tap("Add to My List")
        answerGate()
        settle({ (ShadowDialog.getLatestDialog() as? AlertDialog)?.findViewById<TextView>(android.R.id.message)?.text == "Added to My List" })
        assertEquals("[111]", server.customers().first { it["email"].asString == "alice@example.com" }["my_list"].toString())
        fragment.tap("Watch next")
        settle({ fragment.model.videoContext.value?.item?.id == 112L })
    }

    /** V22: a title sold on its own is bought on the brand's site, once the parental gate lets the link open. */
    @Test
    fun buyOpensTheTitlesPageBehindTheParentalGate() {
        val fragment = open(VideoDetailsFragment.newInstance(210))
        settle({ activity.supportFragmentManager.findFragmentByTag("ParentalGateDialog") != null })
        (activity.supportFragmentManager.findFragmentByTag("ParentalGateDialog") as DialogFragment).dismiss()
        settle({ activity.supportFragmentManager.findFragmentByTag("ParentalGateDialog") == null })
        fragment.tap("Buy")
        answerGate()
        assertEquals("https://watch.example.com/products/602", shadowOf(activity).nextStartedActivity?.dataString)
    }

    /** V23, V22, V17: a bought plan unlocks the video's call-to-actions and comments. */
    @Test
    fun aBoughtPlanUnlocksTheVideosActionsAndComments() {
        StandIns.signIn(server, "alice@example.com", "alice-password")
        server.grantPurchase("alice@example.com", 601)
        val fragment = open(VideoDetailsFragment.newInstance(112))
        settle({ fragment.find("Add to My List") != null })
        assertEquals(null, fragment.find("Subscribe"))
        assertEquals(true, fragment._commentsTabState.value?.hasPermissionToComment)
    }

    /** V15: on a tablet in fullscreen, an active Q&A shows its floating button. */
    @Test
    @Config(qualifiers = "w800dp-h1280dp-port")
    fun anActiveQnAShowsTheFloatingButtonInTabletFullscreen() {
        server.find("live_events", 402)!!.addProperty("include_live_engagement", true)
        val host = FirebaseApp.initializeApp(activity, FirebaseOptions.Builder().setDatabaseUrl("${server.url}firebase").build(), "host")
        val tree = FirebaseDatabase.getInstance(host).reference
        tree.child("chats/live_event-402/meta/activeQnASessionId").setValue("s1")
        tree.child("qna/live_event-402/sessions/s1/pinnedQuestionId").setValue("q1")
        try {
            val fragment = open(VideoDetailsFragment.newInstanceForLiveEvent(402, options = arrayOf(NavigationOptions.FULLSCREEN)))
            settle({ fragment.detailsBinding.liveEngagementButton.visibility == View.VISIBLE })
        } finally {
            tree.removeValue()
            host.delete()
        }
    }
}
