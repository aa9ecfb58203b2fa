/*
 * Robolectric tests for the Library screen opened from HomeActivity, covering its tabs, its first
 * tab, its pages and the download rows on the Offline tab. The activity is built lazily, so each
 * test can set the network, sign in and prepare data first. After that, settle keeps running the
 * main looper, Compose, Rx work and a short sleep until a condition holds or ten seconds pass.
 * Classic views are read as lists of shown texts, while the Compose tab row is queried through the
 * compose rule. network changes the shadow ConnectivityManager and tells registered callbacks
 * about the new capabilities.
 */
package tv.vhx.lists

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Looper
import android.text.format.Formatter
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.time.Duration
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import stubs.ott.grantPurchase
import tv.vhx.R
import tv.vhx.StandIns
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.Screen
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.subscription.UserSubscriptionInfo
import tv.vhx.api.models.video.OfflineVideo
import tv.vhx.home.HomeActivity
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.lists.ListsPagerAdapter.Tab.MY_LIST
import tv.vhx.lists.ListsPagerAdapter.Tab.OFFLINE
import tv.vhx.lists.ListsPagerAdapter.Tab.PURCHASES
import tv.vhx.util.download.DLManager
import tv.vhx.video.VideoDetailsFragment

@RunWith(RobolectricTestRunner::class)
class LibraryTest {

    /**
     * An empty compose rule, because the activity is started by Robolectric rather than by the
     * rule.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Property initializers run before the init block, so the server exists when init signs in.
     */
    private val server = StandIns.ottServer()
    private val bob = "bob@example.com"
    /**
     * started turns true only once the activity is built, so run skips compose.waitForIdle while
     * no Compose content exists.
     */
    private val controller by lazy { Robolectric.buildActivity(HomeActivity::class.java).setup().also { started = true } }
    private val activity by lazy { controller.get() }
    private var started = false

    init {
        network(wifi = true)
        StandIns.signIn(server, bob, "bob-password")
    }

    /** Runs the app (its main thread, clock and background work) until [done], failing after 10 s. */
    private fun settle(done: () -> Boolean) {
        // The limit is in wall-clock time, and the failure message lists the texts on screen to
        // show where the screen stopped.
        val end = System.currentTimeMillis() + 10_000
        do {
            check(System.currentTimeMillis() < end) { "Timed out on a screen showing ${texts()}" }
            run()
        } while (!done())
    }

    /**
     * One step: 100 ms of looper time, Compose idle if the activity has started, waiting on Rx
     * work, then a 10 ms real sleep for other threads.
     */
    private fun run() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        if (started) compose.waitForIdle()
        StandIns.awaitRx()
        Thread.sleep(10)
    }

    /** Opens the Library screen through the home screen's library entry, and lets its first checks end. */
    private fun openLibrary(): LibraryFragment {
        activity.findViewById<Toolbar>(R.id.home_toolbar).menu.performIdentifierAction(R.id.home_menu_library, 0)
        settle { tabsShown().isNotEmpty() }
        repeat(5) { run() }
        return activity.supportFragmentManager.findFragmentByTag(LibraryFragment.TAG) as LibraryFragment
    }

    /**
     * Walks the view tree depth first and keeps the text of shown TextViews; a hidden view cuts
     * off its whole subtree.
     */
    private fun texts(view: View = activity.window.decorView): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * A tab counts as shown when any Compose node carries its label.
     */
    private fun tabsShown() = listOf("My list", "Offline", "Purchases").filter {
        compose.onAllNodes(hasText(it)).fetchSemanticsNodes().isNotEmpty()
    }

    /** A validated Wi-Fi or mobile network, or none. */
    private fun network(wifi: Boolean?) {
        val manager = VHXApplication.context.getSystemService(ConnectivityManager::class.java)
        // Only true gives Wi-Fi; false and null both map to mobile, but null clears the network
        // info altogether.
        val type = if (wifi == true) ConnectivityManager.TYPE_WIFI else ConnectivityManager.TYPE_MOBILE
        shadowOf(manager).setActiveNetworkInfo(wifi?.let {
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED)
        })
        // With no active network there is nothing to mark validated and no callback is called.
        manager.activeNetwork?.let { network ->
            val capabilities = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) }
            shadowOf(manager).setNetworkCapabilities(network, capabilities)
            // Callbacks are called directly, so listeners registered earlier see the change
            // without a real network event.
            shadowOf(manager).networkCallbacks.forEach { it.onCapabilitiesChanged(network, capabilities) }
        }
    }

    /** L1, L3: the library entry opens the screen; the tab row switches pages, which show the customer's lists. */
    @Test
    fun libraryEntryOpensTheTabsAndTheirPages() {
        BrandInteractor.siteApiClient.addToMyList(301).blockingAwait()
        val library = openLibrary()
        settle { "Paper Boats" in texts() }
        assertEquals(listOf("My list", "Offline"), tabsShown())
        // With no subscription and no purchase, My list is the first page.
        assertEquals(Screen.MY_LIST, library.screen)

        compose.onNodeWithText("Offline").performClick()
        settle { library.screen == Screen.OFFLINE }
        assertTrue("The videos you download show here." in texts())
    }

    /** L2: Purchases only with a TVOD purchase, opened first unless a subscriber; offline without a connection. */
    @Test
    fun tabsAndFirstTabFollowTheCustomer() {
        // Builds a fresh LibraryViewModel, collects its state on the main dispatcher for ten steps
        // and returns the last state seen; the non-null assertion fails if none arrived.
        fun state(): LibraryState {
            val model = LibraryViewModel()
            var state: LibraryState? = null
            val job = CoroutineScope(Dispatchers.Main).launch { model.state.collect { state = it } }
            repeat(10) { run() }
            job.cancel()
            return state!!
        }
        // The first value matches the index of the first tab in the list, or null, and the second
        // the tabs shown: 2 here is Purchases.
        assertEquals(LibraryState(null, listOf(MY_LIST, OFFLINE)), state())
        server.grantPurchase(bob, 601) // a subscription plan is no TVOD purchase
        assertEquals(LibraryState(null, listOf(MY_LIST, OFFLINE)), state())
        server.grantPurchase(bob, 602)
        assertEquals(LibraryState(2, listOf(MY_LIST, OFFLINE, PURCHASES)), state())
        VHXApplication.preferences.userSubscriptionInfo = UserSubscriptionInfo(UserSubscriptionInfo.STATUS_ENABLED)
        // A subscriber still sees Purchases but opens on My list, index 0.
        assertEquals(LibraryState(0, listOf(MY_LIST, OFFLINE, PURCHASES)), state())

        // Without a connection, offline videos come first and purchases aren't looked up.
        VimeoOTTApiClient.offlineContentApi.save(OfflineVideo().apply { id = 301 }).blockingAwait()
        network(wifi = null)
        // Without a connection Purchases is left out and Offline, index 1, opens first because a
        // video is saved offline.
        assertEquals(LibraryState(1, listOf(MY_LIST, OFFLINE)), state())

        // A failed lookup (the server refuses the token) leaves the tabs as they are.
        network(wifi = true)
        VHXApplication.preferences.accessToken = "expired"
        assertEquals(LibraryState(null, listOf(MY_LIST, OFFLINE)), state())
    }

    /** L2: Purchases is checked again each time the screen resumes. */
    @Test
    fun resumeRefreshesThePurchasesTab() {
        openLibrary()
        assertEquals(listOf("My list", "Offline"), tabsShown())
        server.grantPurchase(bob, 602)
        // Pausing and resuming runs the purchases check again, so the purchase granted after
        // opening adds the Purchases tab.
        controller.pause().resume()
        settle { "Night Train" in texts() }
        assertEquals(listOf("My list", "Offline", "Purchases"), tabsShown())
    }

    /** L4: a download waits for Wi-Fi, stops and is deleted from its row; on Wi-Fi it completes, but only when the customer may watch it. */
    @Test
    fun offlineRowFollowsTheDownloadAndItsActions() {
        network(wifi = false)
        DLManager.download(301)
        DLManager.download(210) // bought by no one: the server refuses its file
        openLibrary()
        compose.onNodeWithText("Offline").performClick()
        settle { "Waiting for Wi-Fi" in texts() }
        // Both downloads wait on mobile data, and only Paper Boats is listed.
        assertTrue("Paper Boats" in texts() && "Night Train" !in texts())

        // The state icon stops the waiting download; the cancel button then deletes it, leaving
        // the empty Offline message.
        activity.findViewById<View>(R.id.offline_video_state_icon).performClick()
        settle { "Stopped" in texts() }
        activity.findViewById<View>(R.id.offline_video_cancel).performClick()
        settle { "Paper Boats" !in texts() && "The videos you download show here." in texts() }

        network(wifi = true)
        DLManager.download(301)
        // The row counts as done once it shows this formatted size; by then the progress bar is
        // gone and the library badge is shown.
        val size = Formatter.formatShortFileSize(activity, 95L * 64)
        settle { size in texts() }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.offline_video_progress).visibility)
        assertTrue(LibraryBadge.isShown)
    }

    /** L1: a row opens its item; Purchases lists the titles bought, not the plan. */
    @Test
    fun rowsOpenTheirItemsAndPurchasesListsTheTitlesBought() {
        BrandInteractor.siteApiClient.addToMyList(301).blockingAwait()
        server.grantPurchase(bob, 601)
        server.grantPurchase(bob, 602)
        openLibrary()
        settle { "Night Train" in texts() }
        assertTrue("Monthly plan" !in texts())
        // Searches depth first for the first view whose parent is a RecyclerView and whose shown
        // texts include the title, which is the row holding it.
        fun row(view: View, title: String): View? = if (view.parent is RecyclerView && title in texts(view)) view
            else (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { row(group.getChildAt(it), title) } }
        fun tapRow(title: String) = row(activity.window.decorView, title)!!.performClick()
        tapRow("Night Train")
        // A purchased title opens its product link in another activity, while a My list video
        // opens VideoDetailsFragment in the home container.
        assertEquals("https://watch.example.com/products/602", shadowOf(activity).nextStartedActivity.dataString)
        compose.onNodeWithText("My list").performClick()
        settle { "Paper Boats" in texts() }
        tapRow("Paper Boats")
        settle { activity.supportFragmentManager.findFragmentById(R.id.home_container) is VideoDetailsFragment }
    }
}
