/*
 * Drives the home activity's search screen under Robolectric. A customer is signed in against the
 * server from StandIns.ottServer(), search opens from the home toolbar, and queries are typed into
 * the Compose text field. Each step waits through settle, which repeatedly runs the main looper,
 * Compose and Rx work until a condition holds. That condition looks at the displayed nodes, the
 * current fragment or the SearchViewModel. Assertions then read the displayed texts, the stored
 * recent searches, the view model's filter state and the analytics envelopes the server recorded.
 */
package tv.vhx.search

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.appcompat.widget.Toolbar
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isDisplayed
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onChildren
import androidx.compose.ui.test.onParent
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.ott.bigPictureEnvelopes
import tv.vhx.R
import tv.vhx.StandIns
import tv.vhx.VHXApplication
import tv.vhx.collection.CollectionDetailsFragment
import tv.vhx.controllers.PlayStateController
import tv.vhx.home.HomeActivity
import tv.vhx.search.filter.SearchFiltersFragment
import tv.vhx.ui.ItemActionsDialog
import tv.vhx.ui.access.GateFragment
import tv.vhx.video.VideoDetailsFragment

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class SearchTest {

    /**
     * An empty Compose rule launches nothing itself; it works on the Compose content of the
     * activity that Robolectric builds.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val server = StandIns.ottServer()
    /**
     * The activity is built on first use, after init has signed in. Building it sets started, so
     * run() calls compose.waitForIdle only once the activity exists.
     */
    private val activity by lazy { Robolectric.buildActivity(HomeActivity::class.java).setup().get().also { started = true } }
    /**
     * Comes from the activity's ViewModelProvider, so this is the activity-scoped SearchViewModel.
     * Reading it builds the activity if that has not happened yet.
     */
    private val model by lazy { ViewModelProvider(activity)[SearchViewModel::class.java] }
    private var started = false

    init {
        // This runs before every test, since JUnit makes a new instance for each test method, and
        // it runs before the lazy activity is built.
        StandIns.signIn(server, "alice@example.com", "alice-password")
    }

    /** Runs the app (main thread, clock, compose, background work) until [done], failing after 10 s. */
    private fun settle(done: () -> Boolean) {
        // The deadline is checked at the top of each round, so at least one round always runs. A
        // timeout reports the semantics tree of every Compose root on screen.
        val end = System.currentTimeMillis() + 10_000
        do {
            check(System.currentTimeMillis() < end) { "Timed out on " + compose.onAllNodes(isRoot()).let { r -> r.fetchSemanticsNodes().indices.joinToString { r[it].printToString() } } }
            run()
        } while (!done())
    }

    private fun run() {
        // Each round advances the main looper's clock by 100 ms so delayed posts come due. It then
        // lets Compose settle, waits for Rx work to finish and gives other threads 10 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        if (started) compose.waitForIdle()
        StandIns.awaitRx()
        Thread.sleep(10)
    }

    /** Opens search through the home toolbar's search entry. */
    private fun openSearch() {
        // performIdentifierAction fires the menu item as if it had been chosen, without clicking a
        // toolbar view.
        activity.findViewById<Toolbar>(R.id.home_toolbar).menu.performIdentifierAction(R.id.home_menu_search, 0)
        // Waits for SearchFragment to be in the home container and for its Search text to be
        // displayed.
        settle { current() is SearchFragment && shown("Search") }
    }

    private fun current() = activity.supportFragmentManager.findFragmentById(R.id.home_container)

    private fun displayed(text: String): SemanticsNodeInteraction? {
        // hasText matches whole texts, so a title that merely contains the query is not picked. Of
        // several matching nodes, the first displayed one is returned, or null if none is
        // displayed.
        val nodes = compose.onAllNodes(hasText(text))
        return nodes.fetchSemanticsNodes().indices.map { nodes[it] }.firstOrNull { it.isDisplayed() }
    }

    private fun shown(text: String) = displayed(text) != null

    private fun tap(text: String) {
        // Waits for the text before clicking, then runs one round so the click's effects begin.
        settle { shown(text) }
        displayed(text)!!.performClick()
        run()
    }

    private fun search(query: String) {
        // Both the text input and the IME action go to the single node that has a set-text action.
        // onNode fails if more than one node matches.
        compose.onNode(hasSetTextAction()).performTextInput(query)
        compose.onNode(hasSetTextAction()).performImeAction()
        // Waits until searchFiltersState reports hasFilters and the empty-field hint has gone.
        settle { model.searchFiltersState.value.hasFilters && !shown("Search for videos and collections by title.") }
    }

    /** S1, S2, S3, S6: the entry opens the field; a search lists videos (live events too) and collections in two tabs. */
    @Test
    fun searchFieldRunsASearchIntoTwoTabs() {
        openSearch()
        assertTrue(shown("Search for videos and collections by title."))
        search("night")
        settle { shown("Night Train: Trailer") }
        // The Videos tab lists the live event among the videos.
        assertTrue(shown("Launch Night Live") && shown("Premiere Night") && shown("Cancel") && shown("Filters"))
        tap("Collections")
        // The Collections tab replaces the video list, so the live event disappears and the
        // collection appears.
        settle { !shown("Launch Night Live") && shown("Night Train") }
        // The submitted query is stored as the only recent search.
        assertEquals(listOf("night"), RecentSearch.getRecentSearches())
    }

    /** S4, S5: cancel empties the field and shows the recent searches; one is searched again, one removed. */
    @Test
    fun recentSearchesArePickedAndRemoved() {
        RecentSearch.addRecentSearch("coast")
        // Both queries are stored before the lazy activity is built, so the search screen lists
        // them from the start.
        RecentSearch.addRecentSearch("paper")
        openSearch()
        settle { shown("paper") && shown("coast") }
        // Tapping a recent search runs that query again.
        tap("coast")
        settle { shown("Coastline") }
        // Cancel empties the field and brings the recent list back in place of the results.
        tap("Cancel")
        settle { shown("paper") && !shown("Coastline") }
        // Searching coast again puts it ahead of paper.
        assertEquals(listOf("coast", "paper"), RecentSearch.getRecentSearches())

        // The remove button follows its query's row.
        val rows = displayed("paper")!!.onParent().onChildren()
        // Finds the paper text's index among its siblings by its Text semantics, then clicks the
        // sibling at that index plus one.
        rows[rows.fetchSemanticsNodes().indexOfFirst { it.config.getOrNull(SemanticsProperties.Text)?.first()?.text == "paper" } + 1].performClick()
        settle { !shown("paper") }
        assertEquals(listOf("coast"), RecentSearch.getRecentSearches())
    }

    /** S6: a failed search shows the no-connection message in place of both tabs. */
    @Test
    fun failedSearchShowsNoConnection() {
        openSearch()
        // This is set after the search screen is open, so only the search request goes to port 9
        // on the local host and fails there.
        VHXApplication.preferences.apiBaseUrl = "http://127.0.0.1:9/"
        compose.onNode(hasSetTextAction()).performTextInput("night")
        compose.onNode(hasSetTextAction()).performImeAction()
        // substring = true matches the message even when it sits inside a longer text.
        settle { compose.onAllNodes(hasText("No connection", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        // Videos is no longer shown, so the message has replaced the tabs.
        assertTrue(!shown("Videos"))
    }

    /** S6: the tab with results is chosen when the other has none. */
    @Test
    fun tabWithResultsIsSelected() {
        openSearch()
        // This query finds only collections, and paper below finds only videos, so each search
        // selects a different tab.
        search("two seasons")
        settle { shown("The Long Road") }
        // Clears the field so the next input is not appended to the first query.
        compose.onNode(hasSetTextAction()).performTextClearance()
        search("paper")
        settle { shown("Paper Boats") }
        // The server keeps one search_tab_selected envelope per selection, in order, and their tab
        // fields must read collections and then videos.
        assertEquals(listOf("collections", "videos"), server.bigPictureEnvelopes("search_tab_selected").map {
            it.getAsJsonObject("event").getAsJsonObject("fields")["tab"].asString
        })
    }

    /** S7: each search sends its timing event once, with its query and a count of what it found. */
    @Test
    fun searchTimingIsSentOncePerSearch() {
        openSearch()
        search("night")
        settle { server.bigPictureEnvelopes("search").isNotEmpty() }
        // Ten more rounds, about one second of looper time, give a duplicate event time to arrive
        // before single() checks that there is exactly one.
        repeat(10) { run() }
        val fields = server.bigPictureEnvelopes("search").single().getAsJsonObject("event").getAsJsonObject("fields")
        assertEquals("night", fields["query_string"].asString)
        assertTrue(fields["result_count"].asInt > 0)

        // Cancel clears the field before the second search.
        tap("Cancel")
        search("paper")
        settle { server.bigPictureEnvelopes("search").size == 2 }
        repeat(10) { run() }
        // After the extra rounds the count stays at 2, one event per search.
        assertEquals(2, server.bigPictureEnvelopes("search").size)
    }

    /** S8: a video, a live event and a collection open their details screens. */
    @Test
    fun resultsOpenTheirDetails() {
        openSearch()
        search("night")
        tap("Night Train: Trailer")
        settle { current() is VideoDetailsFragment }
        // The details fragment's tag is the video id.
        assertEquals("201", current()!!.tag)
        // Back returns to the results, which are still shown, so the next tap finds the live
        // event.
        activity.onBackPressedDispatcher.onBackPressed()
        tap("Launch Night Live")
        settle { current() is VideoDetailsFragment && current()!!.tag == "401" }
        activity.onBackPressedDispatcher.onBackPressed()
        tap("Collections")
        tap("Night Train")
        settle { current() is CollectionDetailsFragment }
        // The collection details fragment is tagged with the collection id.
        assertEquals("20", current()!!.tag)
    }

    /** S9: a locked video's download in the options sheet leads an unpaid customer to the gate. */
    @Test
    fun lockedResultOptionsLeadToTheGate() {
        openSearch()
        search("crossroads")
        settle { shown("Crossroads") }
        // Opens the options of the first node whose content description is Options.
        compose.onAllNodes(hasContentDescription("Options"))[0].performClick()
        settle { activity.supportFragmentManager.findFragmentByTag("ItemOptionsDialog") != null }
        // One more second on the main looper lets the sheet lay out its rows before they are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val sheet = activity.supportFragmentManager.findFragmentByTag("ItemOptionsDialog") as ItemActionsDialog
        // Scans the sheet's laid-out rows for the one whose label reads Download and clicks that
        // row.
        val list = sheet.requireView().findViewById<RecyclerView>(R.id.preferences_list)
        (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.dialog_item_options_button_label)?.text == "Download" }
            .performClick()
        // For this customer, the locked video's download leads to GateFragment.
        settle { current() is GateFragment }
    }

    /** S10, S4: filters narrow the results and count them; dropping the last choice, or cancel, clears them. */
    @Test
    fun filtersNarrowCountAndClear() {
        openSearch()
        search("road")
        settle { shown("Leaving Home") }
        tap("Filters")
        settle { current() is SearchFiltersFragment && shown("Category") && shown("Price") }
        tap("Category")
        settle { shown("Featured") } // the second page of options
        tap("Drama")
        // The button counts the matching results, and the Drama choice leaves one.
        settle { shown("Show 1 results") }
        tap("Price")
        tap("Free")
        // Adding Free makes two choices but still leaves one result.
        settle { model.searchFiltersState.value.selectedFiltersCount == 2 && shown("Show 1 results") }
        // The category entry's label now carries its count of choices.
        tap("Category (1)")
        tap("Drama")
        // Dropping Drama leaves only Free, so the count falls to one choice and the results rise
        // to two.
        settle { model.searchFiltersState.value.selectedFiltersCount == 1 && shown("Show 2 results") }

        // Applying the filters returns to SearchFragment with the narrowed list.
        tap("Show 2 results")
        settle { current() is SearchFragment && shown("The Long Road: Trailer") }
        // Crossroads, which road finds without filters, is left out by the Free choice.
        assertTrue(!shown("Crossroads"))
        tap("Cancel")
        settle { shown("road") }
        // Cancel resets the filters to zero choices. Running road again from the recent list then
        // brings Crossroads back.
        assertEquals(0, model.searchFiltersState.value.selectedFiltersCount)
        tap("road")
        settle { shown("Crossroads") }
    }

    /** U3: a result card shows the video's description, its length and how much of it was watched. */
    @Test
    fun resultCardsShowDescriptionDurationAndProgress() {
        // Records 870 of 1740 seconds for 112. The card should show 1740 / 60 = 29 minutes as
        // 29:00 and a bar at 870 / 1740 = 0.5.
        PlayStateController.update(112, 870, 1740)
        openSearch()
        search("crossroads")
        settle { shown("Crossroads") }
        assertTrue(shown("A choice at dawn.") && shown("29:00"))
        // The bar is found by its semantics range: value 0.5 within 0 to 1.
        assertTrue(compose.onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo(.5f, 0f..1f))).fetchSemanticsNodes().isNotEmpty())
    }

    /** S1: the screen shows the theme's dark background, which its near-white texts are meant for. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun searchShowsTheThemesBackground() {
        // NATIVE graphics mode makes view.draw produce real pixels, which the colour check needs.
        openSearch()
        val view = current()!!.requireView()
        // Draws the fragment's whole view into a bitmap of the same size.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
        // Samples a pixel two in from the left edge, at half height.
        assertEquals(activity.getColor(R.color.dark_theme_background), bitmap.getPixel(2, view.height / 2))
    }

    /** S7: clearing the filters of an empty field reports the no results there then are. */
    @Test
    fun clearingTheFiltersOfAnEmptyFieldReportsNoResults() {
        openSearch()
        // The filters are opened from an empty field, with no query typed.
        tap("Filters")
        tap("Category")
        settle { shown("Featured") }
        tap("Drama")
        // Choosing Drama alone runs a search, which sends the first search event.
        settle { server.bigPictureEnvelopes("search").size == 1 }
        tap("Clear")
        settle { server.bigPictureEnvelopes("search").size == 2 }
        // The second event, sent after Clear, counts zero results.
        assertEquals(0, server.bigPictureEnvelopes("search")[1].getAsJsonObject("event").getAsJsonObject("fields")["result_count"].asInt)
    }
}
