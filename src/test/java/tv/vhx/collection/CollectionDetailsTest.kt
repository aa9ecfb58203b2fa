/*
 * Drives CollectionDetailsFragment inside HomeActivity against the OTT test server, signed in as
 * bob before the activity exists. Tests reach a collection through open(), which routes like a tap
 * and waits for the paging list. The extension helpers then scroll the single RecyclerView to the
 * details view, the header row or an item row and act on it. Dialogs opened along the way are
 * answered by answerParentalGate() and pick(). settle() is the only way the tests let time pass.
 * It interleaves main-looper idling with waiting on Rx work, so each action is followed by a
 * settle before its result is read.
 */
package tv.vhx.collection

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.ott.bigPictureEnvelopes
import tv.vhx.R
import tv.vhx.collection.season.SeasonSelectionDialog
import tv.vhx.StandIns
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.Screen
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.resume.LocalResumeInfo
import tv.vhx.api.models.subscription.UserSubscriptionInfo
import tv.vhx.home.HomeActivity
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.routing.ItemRouter
import tv.vhx.ui.access.GateFragment
import tv.vhx.ui.item.ContextParent
import tv.vhx.ui.item.ItemContext
import tv.vhx.ui.item.ItemDetailsView
import tv.vhx.ui.item.listing.ItemsPagingAdapter.ListItem
import tv.vhx.ui.item.listing.ListItemViewHolder
import tv.vhx.video.VideoDetailsFragment
import tv.vhx.video.metadata.MetadataSearchFragment

/** A phone with a tall screen, so a collection's rows fit on it. */
@Config(qualifiers = "w400dp-h1200dp")
@RunWith(RobolectricTestRunner::class)
class CollectionDetailsTest {

    /**
     * JUnit makes a new instance per test, so each test gets its own server and its own customer
     * data.
     */
    private val server = StandIns.ottServer()
    private val bob = "bob@example.com"
    /**
     * Lazy, so the activity is created on the first navigation. That is after init's sign-in and
     * after any preference a test sets before calling open().
     */
    private val activity by lazy { Robolectric.buildActivity(HomeActivity::class.java).setup().get() }

    init {
        StandIns.signIn(server, bob, "bob-password")
    }

    /**
     * A do-while loop, so at least one pass of 100 ms idle plus Rx wait runs even if done() is
     * already true. With the default condition it is a single pass. The check fails with "Timed
     * out" once 10 s of wall time pass without done().
     */
    private fun settle(done: () -> Boolean = { true }) {
        val end = System.currentTimeMillis() + 10_000
        do {
            check(System.currentTimeMillis() < end) { "Timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            StandIns.awaitRx()
            Thread.sleep(10)
        } while (!done())
        // Once the condition holds, a further 500 ms of looper time lets delayed posts that
        // followed the awaited change run before the test reads the screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
    }

    /**
     * Null until something has been placed in the home container.
     */
    private val shown: Fragment? get() = activity.supportFragmentManager.findFragmentById(R.id.home_container)

    /** Opens the collection as a tap on it anywhere does: through the item router into the home container. */
    private fun open(id: Long): CollectionDetailsFragment {
        activity.navigateTo(ItemRouter(Screen.BROWSE).getTargetFor(ItemContext(Collection(id))))
        // Returns as soon as the paging adapter has one entry. That entry can be just the header,
        // as the header-only collection 31 shows.
        settle { (shown as? CollectionDetailsFragment)?.itemsPagingAdapter?.itemCount?.let { it > 0 } == true }
        return shown as CollectionDetailsFragment
    }

    private val CollectionDetailsFragment.list get() = binding.itemContentView.recyclerView

    /**
     * Keeps only item entries, so the header and null placeholders from the snapshot are dropped.
     */
    private fun CollectionDetailsFragment.titles() =
        itemsPagingAdapter.snapshot().filterIsInstance<ListItem.Item>().map { it.itemContext.item.title }

    /**
     * Reads the header bound outside the list, not the header row inside the RecyclerView that
     * listHeader() reads.
     */
    private fun CollectionDetailsFragment.header() = binding.listHeaderRow.listHeaderTitle.text.toString()

    /** The row of [title], scrolled into view. */
    private fun CollectionDetailsFragment.holder(title: String): RecyclerView.ViewHolder {
        // Waiting for the title first keeps indexOfFirst from returning −1 below.
        settle { title in titles() }
        // The details entries come before the paging entries in the list. With one details entry
        // and a snapshot of [header, Leaving Home, Crossroads], for example, Crossroads is at 1 +
        // 2 = 3.
        val position = itemsDetailsAdapter.itemCount +
            itemsPagingAdapter.snapshot().indexOfFirst { (it as? ListItem.Item)?.itemContext?.item?.title == title }
        list.scrollToPosition(position)
        // scrollToPosition only asks for a layout, so the holder exists only after the looper has
        // run.
        settle { list.findViewHolderForAdapterPosition(position) is ListItemViewHolder.Item }
        return list.findViewHolderForAdapterPosition(position)!!
    }

    private fun CollectionDetailsFragment.details(): ItemDetailsView {
        list.scrollToPosition(0)
        // The details view is always the list's first position.
        settle { list.findViewHolderForAdapterPosition(0)?.itemView is ItemDetailsView }
        return list.findViewHolderForAdapterPosition(0)!!.itemView as ItemDetailsView
    }

    /** The header row at the top of the list. */
    private fun CollectionDetailsFragment.listHeader(): String {
        // The header row is the first paging entry, so its position equals the number of details
        // entries.
        val position = itemsDetailsAdapter.itemCount
        list.scrollToPosition(position)
        settle { list.findViewHolderForAdapterPosition(position) is ListItemViewHolder.Header }
        return list.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<TextView>(R.id.list_header_title).text.toString()
    }

    private fun CollectionDetailsFragment.tapHeader() {
        val position = itemsDetailsAdapter.itemCount
        list.scrollToPosition(position)
        settle { list.findViewHolderForAdapterPosition(position) is ListItemViewHolder.Header }
        // The header's click opens the season picker or the sort picker, depending on the
        // collection.
        list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        settle()
    }

    private fun ItemDetailsView.tap(text: String) {
        // Depth-first search that returns the first TextView whose text equals the label.
        fun find(view: View): View? = when {
            view is TextView && view.text == text -> view
            view is android.view.ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
            else -> null
        }
        settle { find(this) != null }
        find(this)!!.performClick()
        settle()
    }

    private fun answerParentalGate(correct: Boolean) {
        val dialog = (activity.supportFragmentManager.findFragmentByTag("ParentalGateDialog") as DialogFragment).dialog as AlertDialog
        // Takes the first two numbers in the gate's question. Destructuring throws if the message
        // holds fewer than two.
        val (a, b) = Regex("\\d+").findAll(dialog.findViewById<TextView>(android.R.id.message)!!.text).map { it.value.toInt() }.toList()
        // A wrong answer is the product plus one, so it can never match the product.
        dialog.findViewById<EditText>(R.id.parental_gate_answer)!!.setText("${if (correct) a * b else a * b + 1}")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle()
    }

    private fun pick(label: String) {
        // Uses the most recent dialog shown, so the picker must have been opened just before.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val list = dialog.listView
        // The choices can load after the dialog appears, so this waits for the label before
        // clicking.
        settle { (0 until list.adapter.count).any { list.adapter.getItem(it).toString() == label } }
        val index = (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == label }
        // Builds a fresh row view for the click and uses the index as the item id. The list's
        // click listener only needs the position.
        list.performItemClick(list.adapter.getView(index, null, list), index, index.toLong())
        settle()
    }

    @Test
    fun aSeriesShowsItsDetailsAndItsFirstSeasonUnderTheSeasonHeader() {
        val screen = open(10)
        assertEquals("The Long Road", screen.details().findViewById<TextView>(R.id.item_details_title).text)
        assertEquals("Season 1", screen.header())
        assertEquals(listOf("Leaving Home", "Crossroads"), screen.titles())
        assertEquals(View.VISIBLE, screen.binding.collectionInfoTrailer.visibility)
        assertEquals(View.VISIBLE, screen.binding.collapseBackButton.visibility)
        // A series lists its episodes in one column, unlike the two-column grid of category 2.
        assertEquals(1, (screen.binding.itemContentView.layoutManager as GridLayoutManager).spanCount)
    }

    private fun videoShown(): Long {
        settle { shown is VideoDetailsFragment }
        // The video id comes from the fragment's "videoId" argument.
        return shown!!.requireArguments().getLong("videoId")
    }

    private fun back() {
        activity.onBackPressedDispatcher.onBackPressed()
        settle()
    }

    @Test
    fun aCategoryShowsAGridUnderTheToolbarAndItsBackButtonLeaves() {
        val screen = open(2)
        assertNotNull(screen.binding.collectionToolbar.menu.findItem(R.id.action_filter))
        assertFalse(screen.binding.collectionToolbar.menu.findItem(R.id.action_cast).isVisible)
        assertEquals(View.VISIBLE, screen.binding.collectionToolbar.visibility)
        assertEquals(View.GONE, screen.binding.collapseBackButton.visibility)
        // A phone grid of vertical thumbnails: one column, and one more for the vertical shape.
        assertEquals(2, (screen.binding.itemContentView.layoutManager as GridLayoutManager).spanCount)
        // Default order, before any sort is picked.
        assertEquals(listOf("Night Train", "Leaving Home", "Coastline"), screen.titles())
        screen.binding.collectionToolbar.menu.performIdentifierAction(R.id.action_filter, 0)
        pick("A–Z")
        // Sorting reloads asynchronously, so this waits for the new first title before comparing
        // the whole list.
        settle { screen.titles().first() == "Coastline" }
        assertEquals(listOf("Coastline", "Leaving Home", "Night Train"), screen.titles())
        back()
        // Back leaves the collection entirely rather than undoing the sort.
        assertFalse(shown is CollectionDetailsFragment)
    }

    @Test
    fun aPickedItemIsReportedAndOpensAndBackReturns() {
        val screen = open(10)
        screen.holder("Crossroads").itemView.performClick()
        assertEquals(112L, videoShown())
        settle { server.bigPictureEnvelopes("collection_item_selected").isNotEmpty() }
        // single() also checks that one pick sends exactly one event. It names collection 11, not
        // the series 10 that was opened.
        val event = server.bigPictureEnvelopes("collection_item_selected").single().toString()
        assertTrue(event, event.contains("\"item_id\":112") && event.contains("\"collection_id\":11"))
        back()
        assertTrue(shown is CollectionDetailsFragment)
    }

    @Test
    fun theOptionsButtonOfARowOpensTheItemsActionSheet() {
        val screen = open(10)
        screen.holder("Leaving Home").itemView.findViewById<View>(R.id.collection_item_options).performClick()
        settle()
        // The row's options button opens a dialog tagged "ItemOptionsDialog" instead of opening
        // the item.
        assertNotNull(activity.supportFragmentManager.findFragmentByTag("ItemOptionsDialog"))
    }

    @Test
    fun theSeasonHeaderSwitchesSeasons() {
        val screen = open(10)
        screen.tapHeader()
        // Tapping the header twice must still leave only one season dialog.
        screen.tapHeader()
        assertEquals(1, screen.childFragmentManager.fragments.count { it is SeasonSelectionDialog })
        pick("Season 2")
        // The season switch reloads the list, so the titles are awaited rather than read at once.
        settle { screen.titles() == listOf("Coastline", "Home Again") }
        assertEquals("Season 2", screen.listHeader())
    }

    @Test
    fun theSortHeaderOrdersByDefaultTitleOrReleaseDate() {
        val screen = open(30)
        assertEquals("Sort by: Default", screen.header())
        assertEquals(listOf("On Set", "Cutting Room", "Premiere Night", "Shooting Script", "Production Notes", "Launch Night Live"), screen.titles())
        screen.tapHeader()
        pick("A–Z")
        settle { screen.listHeader() == "Sort by: A–Z" }
        assertEquals(listOf("Cutting Room", "Launch Night Live", "On Set", "Premiere Night", "Production Notes", "Shooting Script"), screen.titles())
        screen.tapHeader()
        pick("Release date")
        settle { screen.listHeader() == "Sort by: Release date" }
        // Newest first; what has no release date follows in the listed order.
        assertEquals(listOf("Premiere Night", "On Set", "Cutting Room", "Shooting Script", "Production Notes", "Launch Night Live"), screen.titles())
    }

    @Test
    fun aMetadataTapSearchesWithinTheCollectionAndBackClosesTheSearch() {
        val screen = open(30)
        screen.details().tap("Documentary")
        // The search is a child of the collection screen, found by its class name as tag.
        val search = screen.childFragmentManager.findFragmentByTag(MetadataSearchFragment::class.java.name) as MetadataSearchFragment
        val results = search.requireView().findViewById<RecyclerView>(R.id.metadata_search_list)
        settle { results.childCount == 2 }
        assertEquals(listOf("On Set", "Premiere Night"), (0 until 2).map { results.getChildAt(it).findViewById<TextView>(R.id.item_title).text })
        // Back closes the child search and keeps the collection screen, which the next two
        // assertions check.
        back()
        assertTrue(shown is CollectionDetailsFragment)
        assertEquals(null, screen.childFragmentManager.findFragmentByTag(MetadataSearchFragment::class.java.name))
    }

    @Test
    fun theTrailerButtonOpensTheTrailer() {
        val screen = open(10)
        screen.binding.collectionInfoTrailer.performClick()
        assertEquals(202L, videoShown())
    }

    @Test
    fun remindMeAsksForAReminderOfTheUpcomingEvent() {
        val screen = open(30)
        screen.details().tap("Remind me")
        // Waits until the customer record on the server has a "reminders" array, then expects it
        // to hold exactly event 401.
        settle { server.customers().first { it["email"].asString == bob }.getAsJsonArray("reminders") != null }
        assertEquals(401L, server.customers().first { it["email"].asString == bob }.getAsJsonArray("reminders").single().asLong)
    }

    @Test
    fun startWatchingOpensTheFirstVideoOrTheOneToResume() {
        // A var, because back() leaves the screen and open() then returns a new fragment.
        var screen = open(30)
        screen.details().tap("Start watching")
        assertEquals(303L, videoShown())
        back()
        // Server-side progress on video 304 makes the second Start watching resume it instead of
        // opening the first video, 303.
        server.watch(bob, 304, 60)
        screen = open(30)
        screen.details().tap("Start watching")
        assertEquals(304L, videoShown())
    }

    @Test
    fun unlockingGoesThroughTheParentalGateToTheGate() {
        val screen = open(30)
        screen.details().tap("Unlock")
        // After a wrong answer the collection screen stays shown and nothing is opened.
        answerParentalGate(correct = false)
        assertTrue(shown is CollectionDetailsFragment)
        screen.details().tap("Unlock")
        answerParentalGate(correct = true)
        settle { shown is GateFragment }
    }

    @Test
    fun aSubscriberIsNotOfferedUnlocking() {
        // Set before open(), so the activity and the screen are created with the customer already
        // subscribed.
        VHXApplication.preferences.userSubscriptionInfo = UserSubscriptionInfo(UserSubscriptionInfo.STATUS_ENABLED)
        val screen = open(30)
        val labels = screen.details().findViewById<RecyclerView>(R.id.item_details_actions).let { actions ->
            settle { actions.childCount > 0 }
            (0 until actions.childCount).map { (actions.getChildAt(it) as TextView).text.toString() }
        }
        // Only these two actions appear, and Unlock is absent.
        assertEquals(listOf("Start watching", "Remind me"), labels)
    }

    /**
     * nextStartedActivity takes the intent off the queue, so each call sees only intents started
     * since the last call. Intents other than ACTION_VIEW read as null.
     */
    private fun openedUrl(): String? = shadowOf(activity).nextStartedActivity?.takeIf { it.action == Intent.ACTION_VIEW }?.dataString

    @Test
    fun aLockedExtraFileOnAnUnpaidCustomerGoesThroughTheParentalGateToTheGate() {
        val screen = open(30)
        screen.holder("Shooting Script").itemView.performClick()
        // This file opens its URL straight away, with no gate.
        assertEquals("https://files.example.com/shooting-script.pdf", openedUrl())
        screen.holder("Production Notes").itemView.performClick()
        settle()
        // The locked file starts no activity. The parental gate asks first and then leads to
        // GateFragment.
        assertEquals(null, openedUrl())
        answerParentalGate(correct = true)
        settle { shown is GateFragment }
    }

    @Test
    fun aLockedExtraFileOpensForASubscriber() {
        VHXApplication.preferences.userSubscriptionInfo = UserSubscriptionInfo(UserSubscriptionInfo.STATUS_ENABLED)
        val screen = open(30)
        screen.holder("Production Notes").itemView.performClick()
        settle()
        assertEquals("https://files.example.com/production-notes.pdf", openedUrl())
        // For a subscriber the locked file opens its URL without any parental gate dialog.
        assertEquals(null, activity.supportFragmentManager.findFragmentByTag("ParentalGateDialog"))
    }

    @Test
    fun aCollectionThatCannotBeLoadedSaysSo() {
        // Routes directly instead of using open(), because an unloadable collection never gets
        // list entries to wait for.
        activity.navigateTo(ItemRouter(Screen.BROWSE).getTargetFor(ItemContext(Collection(999))))
        settle { shown?.view?.findViewById<View>(R.id.modal_error_overlay)?.visibility == View.VISIBLE }
        assertTrue(shown!!.requireView().findViewById<TextView>(R.id.modal_error_overlay).text.contains("404"))
    }

    @Test
    fun theHeaderRowIsBoundEvenWhenTheHeaderIsTheOnlyEntry() {
        val screen = open(31)
        // The only paging entry is the header, yet it is still bound with the default sort label.
        assertEquals(1, screen.itemsPagingAdapter.itemCount)
        assertEquals("Sort by: Default", screen.header())
    }

    /** I1, D9: start watching resumes from the local entry without server progress, and follows the season shown. */
    @Test
    fun startWatchingUsesTheLocalResumeAndFollowsTheSeasonShown() {
        // blockingAwait stores the local entry before the screen loads. With no server progress,
        // Start watching uses it and opens 305 rather than the first video.
        BrandInteractor.siteApiClient.siteStorage.localResumeInfo().save(LocalResumeInfo(30, 305)).blockingAwait()
        open(30).details().tap("Start watching")
        assertEquals(305L, videoShown())
        back()
        // Progress on 122 in season 2 only takes effect once that season is shown, which the steps
        // below do before tapping.
        server.watch(bob, 122, 60)
        val screen = open(10)
        screen.tapHeader()
        pick("Season 2")
        settle { screen.titles() == listOf("Coastline", "Home Again") }
        screen.details().tap("Start watching")
        assertEquals(122L, videoShown())
        // The opened video's "contextParent" argument carries 12, the id this test expects for the
        // season picked.
        assertEquals(12L, shown!!.requireArguments().getParcelable<ContextParent>("contextParent")?.id)
    }
}
