package tv.vhx.video

import android.content.Intent
import android.net.Uri
import android.content.DialogInterface
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.core.view.isVisible
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.database.FirebaseDatabase
import io.branch.referral.Branch
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.RecyclerView
import io.reactivex.plugins.RxJavaPlugins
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
import stubs.branch.BranchServerStandIn
import stubs.ott.grantPurchase
import tv.vhx.StandIns
import tv.vhx.VHXApplication
import tv.vhx.browse.BrowseFragment
import tv.vhx.R
import tv.vhx.api.models.live.BannedUser
import tv.vhx.api.models.live.LiveChatMessage
import tv.vhx.api.models.live.LiveEngagementUser
import tv.vhx.api.models.live.Poll
import tv.vhx.api.models.live.PollAnswer
import tv.vhx.api.models.live.Question
import tv.vhx.comment.CommentSortBottomSheetDialog
import tv.vhx.comment.CommentsView
import tv.vhx.comment.PollsView
import tv.vhx.comment.CommentsPagingAdapter.CommentItem
import tv.vhx.controllers.PlayStateController
import tv.vhx.controllers.QnAController
import tv.vhx.home.HomeActivity
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.interactors.parentalgate.ParentalGateInteractor
import tv.vhx.navigation.NavigationOptions
import tv.vhx.search.SearchFragment
import tv.vhx.ui.item.ContextParent
import tv.vhx.ui.access.UserNameInputGateFragment
import tv.vhx.ui.access.GateFragment
import tv.vhx.ui.item.listing.ItemsPagingAdapter.ListItem
import tv.vhx.video.metadata.MetadataSearchFragment
import tv.vhx.video.player.PlaybackControlGlue
import tv.vhx.video.player.PlayerView.PlaybackState
import tv.vhx.video.playback.VHXPlayerService

@RunWith(RobolectricTestRunner::class)
class VideoDetailsTest {

    private val server = StandIns.ottServer()
    private var link: Intent? = null
    private val controller by lazy {
        VHXApplication.preferences.browsingEnabled = true
        Robolectric.buildActivity(HomeActivity::class.java, link).setup()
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

    /** The app started by a Branch link to [query] (e.g. "video=305"), once it shows the link's video; with [row], that video's row tapped on the linked collection. */
    private fun link(query: String, row: String? = null): VideoDetailsFragment {
        Branch::class.java.getDeclaredMethod("shutDown").apply { isAccessible = true }.invoke(null)
        Branch.getAutoInstance(RuntimeEnvironment.getApplication()).setBranchRemoteInterface(BranchServerStandIn())
        link = Intent(Intent.ACTION_VIEW, Uri.parse("https://watch.app.link/abc?$query"))
        if (row != null) {
            settle({ shown?.view?.rowOf(row) != null })
            shown!!.requireView().rowOf(row)!!.performClick()
        }
        settle({ (shown as? VideoDetailsFragment)?.model?.videoContext?.value != null })
        return shown as VideoDetailsFragment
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

    /** I2, B4, V16: an episode played to its end records the next one of its season, and its progress for thumbnails; the last records none and offers no skip next. */
    @Test
    fun aFinishedEpisodeRecordsTheNextOne() {
        StandIns.signIn(server, "alice@example.com", "alice-password")
        listOf(121L, 122L).forEach { server.video(it)!!.addProperty("is_free", true) }
        val fragment = link("collection=12", "Coastline")
        val next = { BrandInteractor.siteApiClient.siteStorage.localResumeInfo().get(12).map { it.videoId }.onErrorReturnItem(0).blockingGet() }
        settle({ fragment.model.playerViewState.value.playbackState == PlaybackState.ENDED && next() == 122L })
        assertTrue(PlayStateController.playStateFor(121).blockingFirst().position > 0)
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT))
        settle({ fragment.model.videoContext.value?.item?.id == 122L && next() == 0L })
        assertFalse(fragment.playerBinding.playerView.findViewById<View>(R.id.player_skip_next).isVisible)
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

    /** The room of live event 402 (live engagement in the seed) as its host writes it, through a second Firebase app. */
    private val room by lazy {
        val host = FirebaseApp.getApps(activity).find { it.name == "host" } ?: FirebaseApp.initializeApp(activity,
            FirebaseOptions.Builder().setApplicationId("host").setApiKey("host").setDatabaseUrl("${server.url}firebase").build(), "host")
        FirebaseDatabase.getInstance(host).reference.apply { removeValue() }
    }

    /** Sets a node of the room ("@" for the room's id). */
    private fun host(path: String, value: Any?) = room.child(path.replace("@", "live_event-402")).setValue(value)

    /** Opens live event 402 once the host has set these nodes of its room. */
    private fun openLive(vararg nodes: Pair<String, Any>): VideoDetailsFragment {
        nodes.forEach { (path, value) -> host(path, value) }
        return open(VideoDetailsFragment.newInstanceForLiveEvent(402))
    }

    /** The page of [tab], shown. */
    private fun <T : View> VideoDetailsFragment.page(tab: String): T {
        settle({ tab in tabs(this) })
        val pager = detailsBinding.viewPager.apply { setCurrentItem(tabs(this@page).indexOf(tab), false) }
        val pages = pager.getChildAt(0) as RecyclerView
        settle({ pages.findViewHolderForAdapterPosition(pager.currentItem) != null })
        @Suppress("UNCHECKED_CAST")
        return pages.findViewHolderForAdapterPosition(pager.currentItem)!!.itemView as T
    }

    private fun RecyclerView.row(position: Int = 0): View? = findViewHolderForAdapterPosition(position)?.itemView

    private fun options() = (ShadowDialog.getLatestDialog() as AlertDialog).listView.adapter.run { (0 until count).map { getItem(it).toString() } }

    /** Seed, V20, A4: each loaded poll shows (after the name gate too; a new one; an archived one); leaving the screen leaves the room. */
    @Test
    fun pollsShowEachLoadedPollAndLeavingTheScreenLeavesTheRoom() {
        fun poll(id: String) = Poll(id, question = "$id?", state = Poll.STATE_OPENED, options = listOf(PollAnswer("a", "A"), PollAnswer("b", "B")))
        VHXApplication.preferences.userName = null
        val fragment = openLive("polls/@/poll/p1" to poll("p1"), "chats/@/meta/activePollId" to "p1")
        fun answers() = fragment.page<PollsView>("PollsTab").findViewById<RecyclerView>(R.id.recycler_view)
        fun shown() = fragment.page<PollsView>("PollsTab").run {
            listOf(R.id.polls_title, R.id.polls_question).map { findViewById<TextView>(it).text.toString() } +
                answers().adapter?.javaClass?.simpleName + findViewById<View>(R.id.image_container).isVisible
        }
        settle({ shown() == listOf("Poll", "p1?", "PollsAdapter", false) && answers().row() != null })
        answers().row()!!.performClick()
        settle({ shown is UserNameInputGateFragment })
        activity.supportFragmentManager.popBackStack()
        settle({ fragment.view != null && shown() == listOf("Poll", "p1?", "PollsAdapter", false) })
        host("polls/@/poll/p1/state", Poll.STATE_CLOSED)
        settle({ shown()[2] == "PollsResultAdapter" })
        host("polls/@/poll/p2", poll("p2"))
        host("chats/@/meta/activePollId", "p2")
        settle({ shown() == listOf("Poll", "p2?", "PollsAdapter", false) })
        host("polls/@/poll/p2/state", Poll.STATE_ARCHIVED)
        settle({ shown()[3] == true })

        activity.showVideoPlayer(false)
        settle({ FirebaseApp.getApps(activity).none { it.name != "host" } })
        host("polls/@/poll/p2/options/0/votes/h/userId", "h")
        host("chats/@/meta/activePollId", "p1")
        settle({ true }, rounds = 5)
    }

    /** V17, C1: a failed load shows the retry row; the customer's own comment takes a thumbs-up and offers delete and copy from its "…" and a long press; delete removes it. */
    @Test
    fun commentRowsRetryOfferTheirOptionsAndTakeAThumbsUp() {
        StandIns.signIn(server, "alice@example.com", "alice-password")
        VHXApplication.preferences.userName = "alice"
        val video = BrandInteractor.siteApiClient.video(111)
        video.postComment("What a start").blockingGet()
        val comments = server.video(111)!!.remove("comments")
        server.video(111)!!.addProperty("comments", "broken")
        val fragment = open(VideoDetailsFragment.newInstance(111))
        fun row() = fragment.page<CommentsView>("CommentsTab").list.row()
        settle({ (row() as? TextView)?.text == "Could not load. Tap to try again." })
        server.video(111)!!.add("comments", comments)
        row()!!.performClick()
        settle({ row()?.findViewById<TextView>(R.id.comment_content)?.text == "What a start" })
        row()!!.findViewById<View>(R.id.thumbs_up).performClick()
        settle({ video.comments().blockingGet().items.single().thumbsUp == 1L })
        row()!!.findViewById<View>(R.id.comment_anchor).performClick()
        assertEquals(listOf("Delete", "Copy"), options())
        video.postComment("Encore").blockingGet()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 0, 0)
        settle({ video.comments().blockingGet().items.size == 1 && row()?.findViewById<TextView>(R.id.comment_content)?.text == "Encore" })
        row()!!.performLongClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 0, 0)
        settle({ video.comments().blockingGet().items.isEmpty() })
        settle({ row()?.findViewById<TextView>(R.id.comment_content) == null })
    }

    /**
     * V19, C1, C5, A5: the chat box asks for a name before posting; a banned author's rows (odd ones) stay dimmed, new ones too; a long
     * press offers copy; at the oldest of the newest 100 messages the older ones load.
     */
    @Test
    @Config(qualifiers = "h800dp")
    fun liveChatAsksForANameDimsBannedAuthorsAndOffersCopy() {
        VHXApplication.preferences.userName = null
        val fragment = openLive("chats/@/meta/enabled" to true, "chats/@/users/bans/b1" to BannedUser("u1"),
            "chats/@/chat" to (1..105).associate { "m%03d".format(it) to LiveChatMessage("Hi $it", it.toLong(), LiveEngagementUser("u${it % 2}")) })
        fun chat() = fragment.page<CommentsView>("LiveChatTab")
        fun text(row: Int) = chat().list.takeUnless { it.isAnimating }?.row(row)?.run {
            findViewById<TextView>(R.id.comment_content).let { if (alpha * it.alpha < 1) "${it.text} dimmed" else "${it.text}" }
        }
        settle({ text(0) == "Hi 105 dimmed" })
        chat().list.row()!!.performLongClick()
        assertEquals(listOf("Copy"), options())
        chat().list.scrollToPosition(99)
        settle({ chat().list.adapter?.itemCount == 105 })
        chat().list.scrollToPosition(104)
        settle({ text(104) == "Hi 1 dimmed" && text(103) == "Hi 2" })
        chat().list.scrollToPosition(0)
        host("chats/@/chat/m106", LiveChatMessage("Hi 106", 106, LiveEngagementUser("u1")))
        settle({ text(0) == "Hi 106 dimmed" && text(1) == "Hi 105 dimmed" })
        chat().findViewById<EditText>(R.id.comment_box_input).run { assertEquals("Send a message", hint); setText("Hi") }
        chat().findViewById<View>(R.id.send_button).performClick()
        settle({ activity.supportFragmentManager.fragments.any { it is UserNameInputGateFragment } })
        assertEquals(106, room.child("chats/live_event-402/chat").get().result.children.count())
    }

    /** V21, A6, C5: the Q&A tab sorts, its thumb votes and takes the vote back, and its box hides once the host closes the Q&A. */
    @Test
    @Config(qualifiers = "h800dp")
    fun qnaSortsVotesAndHidesItsBoxWhenClosed() {
        StandIns.signIn(server, "alice@example.com", "alice-password")
        val fragment = openLive("chats/@/meta/activeQnASessionId" to "s1", "qna/@/sessions/s1/questions/q1" to Question("q1", "Why?"))
        fun qna() = fragment.page<CommentsView>("QnATab")
        assertEquals("Ask a question" to "Popular", qna().findViewById<EditText>(R.id.comment_box_input).hint to qna().sort.text)
        qna().sort.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 1, 1)
        settle({ qna().sort.text == "Newest" })
        fun votes() = qna().list.row()?.findViewById<TextView>(R.id.count_text)?.text
        fun vote() = qna().list.row()!!.findViewById<View>(R.id.thumbs_up).performClick()
        settle({ votes() == "0" })
        vote()
        settle({ votes() == "1" && room.child("qna/live_event-402/sessions/s1/questions/q1/votes/9001").get().result.value != null })
        vote()
        settle({ votes() == "0" })
        host("chats/@/meta/activeQnASessionId", null)
        settle({ !qna().findViewById<View>(R.id.comment_box_content).isVisible })
        QnAController.selectedSortOption = CommentSortBottomSheetDialog.ItemOption.POPULAR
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
    private fun VideoDetailsFragment.find(text: String): View? = requireView().find(text)

    private fun View.find(text: String): View? = if (this is TextView && this.text == text) this
        else (this as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { group.getChildAt(it).find(text) } }

    /** The list row (or card) that shows [text]. */
    private fun View.rowOf(text: String): View? = find(text)?.let { generateSequence(it) { view -> view.parent as? View }.first { view -> view.parent is RecyclerView } }

    private fun VideoDetailsFragment.tap(text: String) {
        settle({ find(text) != null })
        find(text)!!.performClick()
    }

    /** V16: up next lists the videos after the shown one in the collection it was reached from, without an account too. */
    @Test
    fun upNextListsTheVideosAfterTheShownOne() {
        val fragment = link("collection=3", "Paper Boats")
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

    /** V22, V24: Add to My List waits for the parental gate, then says it is done; Watch next opens the next video, and back returns. */
    @Test
    fun callToActionsAddToMyListBehindTheGateAndWatchTheNextVideo() {
        StandIns.signIn(server, "alice@example.com", "alice-password")
        val fragment = link("collection=11", "Leaving Home")
        fragment.tap("Add to My List")
        answerGate()
        settle({ (ShadowDialog.getLatestDialog() as? AlertDialog)?.findViewById<TextView>(android.R.id.message)?.text == "Added to My List" })
        assertEquals("[111]", server.customers().first { it["email"].asString == "alice@example.com" }["my_list"].toString())
        fragment.tap("Watch next")
        settle({ fragment.model.videoContext.value?.item?.id == 112L })
        back()
        settle({ fragment.model.videoContext.value?.item?.id == 111L })
    }

    /** V16: the header shows the video's metadata; a tag opens its search, the video collapsed into its mini-player. */
    @Test
    fun aMetadataTagOpensItsSearchOverTheMiniPlayer() {
        val fragment = link("video=305")
        fragment.tap("Documentary")
        settle({ shown is MetadataSearchFragment && fragment.constraints.isCollapsed })
    }

    /** I2: with a session the server rejects, Watch next loads the next video and no error goes unhandled. */
    @Test
    fun watchNextWithARejectedSession() {
        val errors = mutableListOf<Throwable>()
        RxJavaPlugins.setErrorHandler { errors += it }
        VHXApplication.preferences.accessToken = "expired"
        val fragment = link("collection=3", "Paper Boats")
        fragment.tap("Watch next")
        settle({ fragment.model.videoContext.value?.item?.id == 302L })
        RxJavaPlugins.setErrorHandler(null)
        assertEquals(emptyList<Throwable>(), errors)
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

    /** V15: on a tablet, a Q&A opened in fullscreen shows its floating button, and so does the fullscreen button while it is open. */
    @Test
    @Config(qualifiers = "w800dp-h3200dp-port")
    fun anActiveQnAShowsTheFloatingButtonInTabletFullscreen() {
        host("qna/@/sessions/s1/pinnedQuestionId", "q1") // not open yet
        settle({ activity.window.decorView.rowOf("Last Year's Finale") != null })
        activity.window.decorView.rowOf("Last Year's Finale")!!.performClick() // its card in the browse home
        settle({ shown is VideoDetailsFragment })
        val fragment = shown as VideoDetailsFragment
        val button = fragment.detailsBinding.liveEngagementButton
        val fullscreen = { fragment.playerBinding.playerView.findViewById<View>(R.id.player_fullscreen).performClick(); settle({ true }, 10) }
        settle({ "LiveChatTab" in tabs(fragment) })
        fullscreen()
        host("chats/@/meta/activeQnASessionId", "s1")
        settle({ button.isVisible })
        fullscreen()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        assertFalse(button.isVisible)
        fullscreen()
        settle({ button.isVisible })
    }
}
