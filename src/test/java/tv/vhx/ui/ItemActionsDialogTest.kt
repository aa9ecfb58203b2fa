/*
 * Drives the item actions sheet inside a Robolectric HomeActivity against the OttServer from
 * StandIns. It checks which options appear, what each tap changes on the server, and which toasts,
 * intents or gate screens follow. Each sheet is opened through open, which waits for the
 * server-loaded options before rows, labels and tap read its RecyclerView. tap settles main-looper
 * and Rx work so that the next assertion sees the effects. Actions reported through onAction
 * collect in the shared done list, and server-side results are read back from the customer JSON
 * through customer and listed.
 */
package tv.vhx.ui

import android.content.Intent
import android.os.Looper
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.exoplayer2.offline.Download
import com.valrebex.player.ott.models.Item
import io.reactivex.plugins.RxJavaPlugins
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.ott.OttServer
import stubs.ott.grantPurchase
import tv.vhx.home.HomeActivity
import tv.vhx.R
import tv.vhx.StandIns
import tv.vhx.VHXApplication
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.live.LiveEvent
import tv.vhx.api.models.product.OTTProduct
import tv.vhx.api.models.subscription.UserSubscriptionInfo
import tv.vhx.api.models.video.Video
import tv.vhx.controllers.ItemActionsController
import tv.vhx.controllers.ItemActionsController.Action
import tv.vhx.controllers.access.AccessResult
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.util.download.DLManager
import tv.vhx.ui.ItemActionsDialog.Companion.showActionsDialog
import tv.vhx.ui.access.GateFragment
import tv.vhx.ui.item.ContextParent
import tv.vhx.ui.item.ItemContext

@RunWith(RobolectricTestRunner::class)
class ItemActionsDialogTest {

    private lateinit var server: OttServer
    private lateinit var activity: HomeActivity
    /**
     * One controller serves every sheet a test opens; the download test also calls its
     * handleAction directly.
     */
    private val controller = ItemActionsController()
    /**
     * Each Action reported as carried out is appended here, and the list is never cleared within a
     * test. An expected list therefore covers every reported action of that test, in order.
     */
    private val done = mutableListOf<Action>()

    /**
     * Requires product 601, which the second seed customer has not bought, so a download by that
     * customer is denied.
     */
    private val lockedVideo = Video(112, "Crossroads", productIds = listOf(601L), description = "A choice at dawn.")
    private val continueWatching = ContextParent.Collection.Category(ItemActionsController.CONTINUE_WATCHING_ID)
    /**
     * Scheduled far in the future so that it still counts as upcoming and is offered a reminder.
     */
    private val upcoming = LiveEvent(401, "Launch Night Live", scheduledAt = "2099-06-01T20:00:00Z")

    @Before
    fun setUp() {
        server = StandIns.ottServer()
        activity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // The clock of a real device is far past the sheet's 1 s debounce when it opens.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    /**
     * Runs four rounds of draining the main looper and then awaiting Rx work. A result delivered
     * on one side can schedule more work on the other, so a single round could leave a chained
     * step pending.
     */
    private fun settle() = repeat(4) {
        shadowOf(Looper.getMainLooper()).idle()
        StandIns.awaitRx()
    }

    /**
     * Shows the sheet, then polls up to 50 times, settling and sleeping 20 ms between tries, until
     * the list holds more than one child: the header row plus at least one option. any() stops at
     * the first success. If no try succeeds, the sheet is still returned and the later label
     * assertions fail.
     */
    private fun open(item: Item, parent: ContextParent? = null, onAccessDenied: ((AccessResult.AccessDenied) -> Unit)? = null) =
        activity.showActionsDialog(controller, ItemContext(item, parent), onAction = { done += it }, onAccessDenied = onAccessDenied)
            .also { sheet -> // its options come with the item the server sends, later on a loaded machine
                (1..50).any { settle(); (sheet.view?.findViewById<RecyclerView>(R.id.preferences_list)?.childCount ?: 0) > 1 || run { Thread.sleep(20); false } }
            }

    /**
     * Only children currently attached to the RecyclerView are returned, meaning the rows that
     * were laid out.
     */
    private fun ItemActionsDialog.rows() = requireView().findViewById<RecyclerView>(R.id.preferences_list).let { list ->
        (0 until list.childCount).map { list.getChildAt(it) }
    }

    /**
     * The first row is the header showing the item title, so dropping it leaves only the option
     * labels, in display order.
     */
    private fun ItemActionsDialog.labels() = rows().drop(1).map { it.findViewById<TextView>(R.id.dialog_item_options_button_label).text.toString() }

    private fun ItemActionsDialog.tap(label: String) {
        // first() throws if no row has this label, so a missing option fails the test at the tap
        // itself.
        rows().first { it.findViewById<TextView>(R.id.dialog_item_options_button_label)?.text == label }.performClick()
        settle()
    }

    /**
     * first() throws when no customer has this email.
     */
    private fun customer(email: String) = server.customers().first { it["email"].asString == email }

    /**
     * Returns the ids stored under key as longs, or an empty list when the customer has no such
     * array. This lets "nothing listed" compare equal to emptyList().
     */
    private fun listed(email: String, key: String) = customer(email).getAsJsonArray(key)?.map { it.asLong }.orEmpty()

    @Test
    fun theSheetShowsTheItemAndItsMyListStateAndRunsTheTappedAction() {
        StandIns.signIn(server, "alice@example.com", "alice-password")
        var sheet = open(lockedVideo)
        assertEquals("Crossroads", sheet.rows().first().findViewById<TextView>(R.id.item_title).text)
        assertEquals(listOf("Add to My List", "Download", "Share"), sheet.labels())

        // Tapping an option dismisses the sheet, which the isAdded check confirms.
        sheet.tap("Add to My List")
        assertFalse(sheet.isAdded)
        assertEquals(listOf(112L), listed("alice@example.com", "my_list"))
        assertEquals("Added to My List", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf(Action.MY_LIST), done)

        // The same video under the Continue Watching category now reads Remove from My List,
        // because it was just added. It also gains a fourth option, Remove.
        sheet = open(lockedVideo, continueWatching)
        assertEquals(listOf("Remove from My List", "Download", "Share", "Remove"), sheet.labels())
        sheet.tap("Remove from My List")
        assertEquals(emptyList<Long>(), listed("alice@example.com", "my_list"))

        val download = ItemActionsDialog.DialogAction.Download
        // Pins the title that getMenuOption gives for each raw download state, including null for
        // no download at all.
        assertEquals(listOf("Remove", "Stop download", "Download"), listOf(3, 2, null).map { download.getMenuOption(it).title })
    }

    @Test
    fun theActionsOfferedFollowTheItemAndTheCustomer() {
        // Calls getUnlockedActions directly, with no sheet, so the result depends only on the
        // item, its parent and the sign-in state.
        fun offered(item: Item, parent: ContextParent? = null) = ItemActionsController.getUnlockedActions(ItemContext(item, parent))
        // While signed out, only SHARE is offered, for every kind of item.
        assertEquals(listOf(Action.SHARE), offered(lockedVideo))
        assertEquals(listOf(Action.SHARE), offered(upcoming))

        StandIns.signIn(server, "alice@example.com", "alice-password")
        assertEquals(listOf(Action.MY_LIST, Action.DOWNLOAD, Action.SHARE), offered(lockedVideo))
        assertEquals(listOf(Action.MY_LIST, Action.DOWNLOAD, Action.SHARE, Action.REMOVE), offered(lockedVideo, continueWatching))
        // A collection is offered My List and Share but no download.
        assertEquals(listOf(Action.MY_LIST, Action.SHARE), offered(Collection(10, "The Long Road")))
        assertEquals(listOf(Action.SET_REMINDER, Action.SHARE), offered(upcoming))
        assertEquals("a live stream's video is its event", listOf(Action.SET_REMINDER, Action.SHARE), offered(Video(310, liveEvent = upcoming)))
        // An event whose scheduled time has already passed loses the reminder option.
        assertEquals(listOf(Action.SHARE), offered(LiveEvent(402, scheduledAt = "2020-06-01T20:00:00Z")))
        assertEquals(listOf(Action.SHARE), offered(OTTProduct(601, "Monthly plan")))
    }

    @Test
    fun anUnpaidCustomerIsSentToTheProductGateForALockedDownload() {
        StandIns.signIn(server, "bob@example.com", "bob-password")
        var denied: AccessResult.AccessDenied? = null
        // This customer lacks product 601, so Download calls onAccessDenied with RequiresProduct
        // carrying the item context and the product ids. The denied action is not added to done.
        open(lockedVideo) { denied = it }.tap("Download")
        assertEquals(AccessResult.AccessDenied.RequiresProduct(ItemContext(lockedVideo), listOf(601L)), denied)
        assertTrue(done.isEmpty())
        // After the purchase of 602 is granted, a video requiring only 602 downloads and adds
        // DOWNLOAD to done.
        server.grantPurchase("bob@example.com", 602)
        open(Video(210, productIds = listOf(602L))).tap("Download")

        denied = null
        // A free video passes without any purchase.
        controller.handleAction(activity, Action.DOWNLOAD, ItemContext(Video(111, isFree = true)), { done += it }) { denied = it }
        // An enabled subscription is enough for the locked video as well.
        VHXApplication.preferences.userSubscriptionInfo = UserSubscriptionInfo(UserSubscriptionInfo.STATUS_ENABLED)
        controller.handleAction(activity, Action.DOWNLOAD, ItemContext(lockedVideo), { done += it }) { denied = it }
        settle()
        assertNull(denied)
        // The three DOWNLOADs come from the granted-product tap, the free video and the subscribed
        // locked video, with no denial in the last two.
        assertEquals(listOf(Action.DOWNLOAD, Action.DOWNLOAD, Action.DOWNLOAD), done)
    }

    @Test
    fun remindersContinueWatchingRemovalAndSharingRunForReal() {
        StandIns.signIn(server, "alice@example.com", "alice-password")
        open(upcoming).tap("Remind me")
        // The reminder is stored in the customer's reminders array on the server.
        assertEquals(listOf(401L), listed("alice@example.com", "reminders"))

        // Records watch progress of 600 for video 111 on the server, so that there is something to
        // remove from Continue Watching.
        server.watch("alice@example.com", 111, 600)
        open(Video(111, "Leaving Home"), continueWatching).tap("Remove")
        // After Remove, the resume lookup for collection 10 fails with an ApiException whose code
        // is 404.
        val resume = BrandInteractor.siteApiClient.collection(10).resume().test().await()
        assertEquals(404, (resume.errors().single() as VimeoOTTApiClient.ApiException).code)
        assertEquals("Removed from Continue Watching", ShadowToast.getTextOfLatestToast())

        // A second Remove finds nothing to remove and shows the error toast.
        open(Video(111, "Leaving Home"), continueWatching).tap("Remove")
        assertEquals("nothing left to remove", "That didn't work. Please try again.", ShadowToast.getTextOfLatestToast())

        open(OTTProduct(602, "Night Train")).tap("Share")
        // Share starts a chooser, and the ACTION_SEND intent is carried in its EXTRA_INTENT.
        val chooser = shadowOf(activity).nextStartedActivity
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("Night Train\nhttps://watch.example.com/products/602", share.getStringExtra(Intent.EXTRA_TEXT))
        // The failed second Remove is not in done; only the successful actions are recorded.
        assertEquals(listOf(Action.SET_REMINDER, Action.REMOVE, Action.SHARE), done)
    }

    @Test
    fun anOptionTakesOneTapPerSecond() {
        val picked = mutableListOf<Action>()
        // showFor takes an explicit list of actions and bypasses the controller, so picked counts
        // raw option clicks.
        val sheet = ItemActionsDialog.showFor(activity, ItemContext(lockedVideo), listOf(Action.SHARE)) { picked += it }
        settle()
        val row = sheet.rows()[1]
        // The first click is accepted. A second click 900 ms later is ignored, and a third at 1000
        // ms is accepted, so the one-second window runs from the last accepted click.
        row.performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900))
        row.performClick()
        assertEquals(1, picked.size)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        row.performClick()
        assertEquals(2, picked.size)
    }

    @Test
    fun downloadActsOnTheDownloadStateAndALockedOneLeadsToTheGate() {
        StandIns.signIn(server, "bob@example.com", "bob-password")
        val free = Video(305, "Premiere Night", isFree = true)
        // Polls up to 50 times, settling and sleeping 20 ms each time, until video 305 reaches the
        // given download state.
        fun reaches(state: Int) = (1..50).any { settle(); Thread.sleep(20); DLManager.getDownloadState(305) == state }
        assertTrue(reaches(DLManager.STATE_NONE))
        open(free).tap("Download")
        assertTrue(reaches(Download.STATE_QUEUED))
        // A queued download shows the Waiting for Wi-Fi option, and tapping it stops the download.
        open(free).tap("Waiting for Wi-Fi")
        assertTrue(reaches(Download.STATE_STOPPED))
        // Once the download is stopped, the sheet offers Download again.
        assertEquals(listOf("Add to My List", "Download", "Share"), open(free).labels())

        // With no onAccessDenied handler given, a denied download replaces the home screen with
        // the GateFragment.
        open(Video(303, "On Set", productIds = listOf(601L))).tap("Download")
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.home_container) is GateFragment)
    }

    /** A My List lookup that fails, here for a session the server has dropped, leaves the sheet up; no error goes unhandled. */
    @Test
    fun aFailingMyListLookupLeavesTheSheetUp() {
        val errors = mutableListOf<Throwable>()
        // Collects Rx errors that reach the global handler, so that an unhandled one shows up in
        // errors instead of crashing the test.
        RxJavaPlugins.setErrorHandler { errors += it }
        StandIns.signIn(server, "alice@example.com", "alice-password")
        // Resetting the server drops the signed-in session before the sheet asks for the My List
        // state.
        server.reset()
        val sheet = open(lockedVideo)
        // The default handler is restored before the assertions, so a failing assertion does not
        // leave the capturing handler installed.
        RxJavaPlugins.setErrorHandler(null)
        assertEquals(listOf("Add to My List", "Download", "Share"), sheet.labels())
        assertEquals(emptyList<Throwable>(), errors)
    }

    /** U1: a download that can't reach the server only shows its toast; no error goes unhandled. */
    @Test
    fun downloadWithTheServerUnreachableShowsTheToast() {
        val errors = mutableListOf<Throwable>()
        RxJavaPlugins.setErrorHandler { errors += it }
        StandIns.signIn(server, "alice@example.com", "alice-password")
        val sheet = open(Video(111, "Leaving Home", isFree = true))
        // The API base URL is changed after the sheet has loaded, so only the download's own
        // requests fail.
        VHXApplication.preferences.apiBaseUrl = "http://127.0.0.1:9/"
        sheet.tap("Download")
        repeat(10) { Thread.sleep(50); settle() } // a second failing request ends after the toast
        RxJavaPlugins.setErrorHandler(null)
        assertEquals(VHXApplication.getString(R.string.library_offline_download_failed), ShadowToast.getTextOfLatestToast())
        assertEquals(emptyList<Throwable>(), errors)
    }
}
