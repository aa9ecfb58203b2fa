package tv.vhx.browse

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.exoplayer2.Player
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import stubs.ott.grantPurchase
import stubs.ott.list
import tv.vhx.R
import tv.vhx.StandIns
import tv.vhx.VHXApplication
import tv.vhx.api.models.subscription.UserSubscriptionInfo
import tv.vhx.collection.CollectionDetailsFragment
import tv.vhx.collection.ItemDetailsFragment
import tv.vhx.extension.getVisibleAreaPercentage
import tv.vhx.home.HomeActivity
import tv.vhx.ui.access.GateFragment
import tv.vhx.ui.live.LiveBadgeView
import tv.vhx.video.VideoDetailsFragment

/** The browse home as HomeActivity shows it, fed by the OTT stand-in's browse routes. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h3200dp")
class BrowseTest {

    private val server = StandIns.ottServer()
    private lateinit var controller: ActivityController<HomeActivity>
    private val activity get() = controller.get()
    private val bob = "bob@example.com"

    private fun launch(signedIn: Boolean = false) {
        if (signedIn) StandIns.signIn(server, bob, "bob-password") else VHXApplication.preferences.browsingEnabled = true
        controller = Robolectric.buildActivity(HomeActivity::class.java).setup()
        settle { shown("Paper Boats") && shown("Night Train: Screenplay") && shown("Launch Night Live") }
    }

    /** Runs the app (main thread, clock, background work) until [done], failing after 10 s. */
    private fun settle(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        do {
            check(System.currentTimeMillis() < end) { "Timed out on a screen showing ${views().filterIsInstance<TextView>().map { it.text }}" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            StandIns.awaitRx()
            Thread.sleep(10)
        } while (!done())
    }

    private fun views(view: View = activity.window.decorView): List<View> =
        if (!view.isShown) emptyList()
        else listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

    private fun shown(text: String) = views().any { it is TextView && it.text.toString() == text }

    private fun view(text: String) = views().first { it is TextView && it.text.toString() == text }

    /** The card (item view) of a row list that shows [text] (in [view]). */
    private fun card(text: String, view: View = view(text)): View {
        var card = view
        while ((card.parent as View) !is RecyclerView) card = card.parent as View
        return card
    }

    private fun rowList(title: String): RecyclerView =
        (view(title).parent as ViewGroup).findViewById(R.id.row_list)

    private fun screen(): Fragment? = activity.supportFragmentManager.findFragmentById(R.id.home_container)

    private fun back() {
        activity.onBackPressedDispatcher.onBackPressed()
        settle { screen() is BrowseFragment && shown("Drama") }
    }

    /** Answers the parental gate a tap asked, rightly. */
    private fun passParentalGate() {
        settle { activity.supportFragmentManager.findFragmentByTag("ParentalGateDialog") != null }
        val dialog = (activity.supportFragmentManager.findFragmentByTag("ParentalGateDialog") as DialogFragment).dialog as AlertDialog
        val (a, b) = Regex("\\d+").findAll(dialog.findViewById<TextView>(android.R.id.message)!!.text).map { it.value.toInt() }.toList()
        dialog.findViewById<EditText>(R.id.parental_gate_answer)!!.setText("${a * b}")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    /** The featured carousel's card showing [title] (a plain row may show it too, and sooner). */
    private fun featuredHolder(title: String): FeaturedCategoryRowItemViewHolder {
        fun find() = views().filter { it is TextView && it.text.toString() == title }.map { card(title, it) }
            .firstNotNullOfOrNull { (it.parent as RecyclerView).getChildViewHolder(it) as? FeaturedCategoryRowItemViewHolder }
        settle { find() != null }
        return find()!!
    }

    /** B1, B3, B6, B16: the banner, the featured carousels and the paged rows come from the stand-in; rows keep their shape bits. */
    @Test
    fun homeShowsBannerFeaturedCarouselsAndCategoryRows() {
        launch()
        assertTrue(screen() is BrowseFragment)
        assertTrue(shown("New episodes of The Long Road every Friday."))
        listOf("Drama", "Shorts", "Extras and events", "Everything").forEach { assertTrue(it, shown(it)) }
        assertFalse(shown("Featured"))
        assertTrue(shown("The Long Road") && shown("Launch Night Live"))
        assertEquals(3, (card("Leaving Home").parent as RecyclerView).adapter!!.itemCount)

        val drama = rowList("Drama").adapter as CategoryRowItemsAdapter
        assertEquals(AbstractCategoryRowAdapter.MODIFIER_RATIO_VERTICAL, drama.categoryItemViewType)
        val shorts = rowList("Shorts").adapter as CategoryRowItemsAdapter
        assertEquals(AbstractCategoryRowAdapter.MODIFIER_RATIO_SQUARE or AbstractCategoryRowAdapter.MODIFIER_SIZE_SMALL, shorts.categoryItemViewType)
        assertEquals(2, shorts.itemCount)
    }

    /** B2: a row title and the "see more" cell open the category. */
    @Test
    fun rowTitleAndSeeMoreOpenTheCategory() {
        launch()
        view("Drama").performClick()
        settle { screen() is CollectionDetailsFragment }
        assertEquals(2L, screen()!!.requireArguments().getLong(ItemDetailsFragment.ITEM_ID_EXTRA))
        back()

        val everything = rowList("Everything")
        assertEquals(BrowseRowItemsSource.PAGE_SIZE + 1, everything.adapter!!.itemCount)
        everything.scrollToPosition(BrowseRowItemsSource.PAGE_SIZE)
        settle { shown("See more") }
        card("See more").performClick()
        settle { screen() is CollectionDetailsFragment }
        assertEquals(5L, screen()!!.requireArguments().getLong(ItemDetailsFragment.ITEM_ID_EXTRA))
    }

    /** B3, B4: a card shows its item (lock, duration, count) and a tap opens it. */
    @Test
    fun cardsShowTheirItemAndOpenIt() {
        launch()
        val locked = card("Coastline")
        assertEquals(View.VISIBLE, locked.findViewById<View>(R.id.lock_overlay).visibility)
        assertEquals("32:00", locked.findViewById<TextView>(R.id.browse_cell_duration).text.toString())
        assertEquals(View.GONE, card("Leaving Home").findViewById<View>(R.id.lock_overlay).visibility)
        assertTrue(shown("2 seasons"))
        val extras = rowList("Extras and events").apply { scrollToPosition(3) }
        val badges = { views(extras).filterIsInstance<LiveBadgeView>().map { it.labelTextView.text.toString() } }
        settle { badges().size == 2 }
        assertEquals(listOf("UPCOMING", "OFFLINE"), badges())

        card("Leaving Home").performClick()
        settle { screen() is VideoDetailsFragment }
        assertEquals(111L, screen()!!.requireArguments().getLong("videoId"))
    }

    /** B5: an extra file without a thumbnail shows its format, and its lock while locked. */
    @Test
    fun extraFileCardShowsFormatAndLock() {
        launch()
        val file = card("Night Train: Screenplay")
        assertEquals(".pdf", file.findViewById<TextView>(R.id.extension).text.toString())
        assertEquals(View.VISIBLE, file.findViewById<View>(R.id.lock_overlay).visibility)
        assertTrue(shown("The shooting script."))
    }

    /** B7, B8, B10: featured cards show their buttons by type; Watch now opens the item, Trailer the trailer, Watch live plays the event live. */
    @Test
    fun featuredCardsOpenTheItemAndTheTrailer() {
        launch()
        val series = featuredHolder("The Long Road").binding
        assertTrue(series.watchNowButton.isShown && series.watchTrailerButton.isShown)
        assertFalse(series.myListButton.isShown)
        val event = featuredHolder("Launch Night Live").binding
        assertTrue(event.scheduleEventButton.isShown)
        assertFalse(event.watchNowButton.isShown)

        series.watchNowButton.performClick()
        settle { screen() is CollectionDetailsFragment }
        assertEquals(10L, screen()!!.requireArguments().getLong(ItemDetailsFragment.ITEM_ID_EXTRA))
        back()

        featuredHolder("The Long Road").binding.watchTrailerButton.performClick()
        settle { screen() is VideoDetailsFragment }
        assertEquals(202L, screen()!!.requireArguments().getLong("videoId"))
        back()

        (featuredHolder("Launch Night Live").itemView.parent as RecyclerView).scrollToPosition(1)
        featuredHolder("Studio Live").binding.watchNowButton.performClick()
        settle { activity.findViewById<LiveBadgeView>(R.id.player_live_badge)?.run { visibility == View.VISIBLE && labelTextView.text == "LIVE" } == true }
    }

    /** B8, B9, B10: an action of a card no longer in the list (position −1) is ignored. */
    @Test
    fun actionsOfADetachedCardAreIgnored() {
        launch()
        val adapter = FeaturedCategoryRowAdapter.RowItemsAdapter(0, { _, _ -> error("opened") }, false)
        val holder = adapter.onCreateViewHolder(activity.findViewById(R.id.home_container), 0)
        listOf(holder.binding.detailsButton, holder.binding.scheduleEventButton, holder.binding.watchTrailerButton).forEach { it.performClick() }
        assertTrue(screen() is BrowseFragment)
    }

    /** B9, B11: signed in, a scheduled event's reminder and My List go to the server. */
    @Test
    fun reminderAndMyListFromFeaturedCards() {
        launch(signedIn = true)
        featuredHolder("Launch Night Live").binding.scheduleEventButton.performClick()
        val customer = server.customers().first { it["email"].asString == bob }
        settle { customer.list("reminders").any { it.asLong == 401L } }

        val myList = featuredHolder("The Long Road").binding.myListButton
        assertTrue(myList.isShown)
        assertFalse(myList.isSelected)
        myList.performClick()
        settle { myList.isSelected }
        assertTrue(customer.list("my_list").any { it.asLong == 10L })
        assertEquals("Added to My List", ShadowToast.getTextOfLatestToast())
    }

    /** B12, B13: the takeover card's muted preview is prepared, plays a second after the screen resumes, and pauses with it. */
    @Test
    fun takeoverPreviewPlaysWhileTheScreenShowsIt() {
        launch()
        val carousel = card("The Long Road").parent as RecyclerView
        carousel.scrollToPosition(1)
        settle { shown("Night Train") && featuredHolder("Night Train").binding.fullTakeover.isShown }
        val player = FeaturedCategoryRowItemViewHolder::class.java.getDeclaredField("player")
            .apply { isAccessible = true }.get(featuredHolder("Night Train")) as Player
        settle { player.playbackState != Player.STATE_IDLE }
        assertFalse(player.playWhenReady)

        controller.pause().resume()
        settle { player.playWhenReady }
        assertEquals(0f, player.volume)

        controller.pause()
        settle { !player.playWhenReady }
    }

    /** B6: the carousel turns its page by itself only while the setting allows it. */
    @Test
    fun carouselAutoScrollFollowsTheSetting() {
        launch()
        val carousel = card("The Long Road").parent as AutoScrollableRecyclerView
        val firstShown = { (carousel.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition() }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AutoScrollableRecyclerView.AUTO_SCROLL_INTERVAL_MS * 2))
        settle { true }
        assertEquals(0, firstShown())

        var enabled by AutoScrollEnabledPreference(activity)
        enabled = true
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AutoScrollableRecyclerView.AUTO_SCROLL_INTERVAL_MS + 100))
        settle { firstShown() != 0 }
        assertNotEquals(0, AutoScrollableRecyclerView.currentPosition)
    }

    /** B1: a paged row's scroll is saved when it leaves the window and restored when it comes back. */
    @Test
    fun rowScrollIsSavedOnDetachAndRestoredOnAttach() {
        launch()
        val list = rowList("Everything")
        val row = (list.parent as View).let { (it.parent as RecyclerView).getChildViewHolder(it) as CategoryRowAdapter.ViewHolder }
        val rows = row.bindingAdapter as CategoryRowPagingAdapter
        val manager = list.layoutManager as LinearLayoutManager
        list.scrollToPosition(8)
        settle { manager.findLastVisibleItemPosition() >= 8 }
        val saved = manager.findFirstVisibleItemPosition()
        rows.onViewDetachedFromWindow(row)

        list.scrollToPosition(0)
        settle { manager.findFirstVisibleItemPosition() == 0 }
        rows.onViewAttachedToWindow(row)
        settle { manager.findFirstVisibleItemPosition() == saved }
    }

    /** B1, B6, B13: row cards and the featured carousel take their height, so the carousel's card counts as seen. */
    @Test
    fun cardsAndCarouselsTakeTheirHeight() {
        launch()
        val drama = rowList("Drama")
        (0 until drama.childCount).map(drama::getChildAt).forEach { card ->
            val thumbnail = card.findViewById<View>(R.id.browse_cell_thumbnail)
            assertEquals(thumbnail.width * 1.5, thumbnail.height.toDouble(), 1.0)
            assertTrue(card.height > thumbnail.height && drama.height >= card.height)
        }
        assertTrue(card("Night Train: Screenplay").findViewById<View>(R.id.card).height > 0)
        val featured = card("The Long Road")
        assertTrue(featured.height > 0 && (featured.parent as View).height >= featured.height)
        assertTrue(featured.getVisibleAreaPercentage() >= 90)
    }

    /** B3, B5: an extra file the customer may not open shows its lock; a tap asks the parental gate, then shows the gate. */
    @Test
    fun lockedExtraFileGoesThroughTheParentalGateToTheGate() {
        launch()
        rowList("Extras and events").scrollToPosition(4)
        settle { shown("Production Notes") }
        assertEquals(View.VISIBLE, card("Production Notes").findViewById<View>(R.id.lock_overlay).visibility)
        card("Production Notes").performClick()
        passParentalGate()
        settle { screen() is GateFragment }
    }

    /** B5: a file sold with a title the customer holds opens; one the server sends locked takes a subscriber to the gate. */
    @Test
    fun extraFilesFollowTheServersLockAndTheTitlesHeld() {
        server.grantPurchase(bob, 602)
        launch(signedIn = true)
        rowList("Extras and events").scrollToPosition(5)
        settle { shown("Night Train: Stills") }
        card("Night Train: Stills").performClick()
        assertEquals("https://files.example.com/night-train-stills.pdf", shadowOf(activity).nextStartedActivity.dataString)
        VHXApplication.preferences.userSubscriptionInfo = UserSubscriptionInfo(UserSubscriptionInfo.STATUS_ENABLED)
        rowList("Extras and events").scrollToPosition(0)
        settle { shown("Night Train: Screenplay") }
        card("Night Train: Screenplay").performClick()
        passParentalGate()
        settle { screen() is GateFragment }
    }
}
