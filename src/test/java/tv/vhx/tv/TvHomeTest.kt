/*
 * Runs the TV home activity under Robolectric in a landscape television configuration and checks
 * browsing, grids, details rows, settings and the sign-in gate. Helpers read the home fragment's
 * rows, and each row's cards, straight from their ArrayObjectAdapters. The tests fire the
 * fragments' item click listeners directly, so the flows do not depend on focus or key events.
 * settle repeatedly idles the main looper, waits for Rx work and sleeps briefly until a condition
 * holds. It fails after 20 seconds, reporting the current screen and its visible texts.
 */
package tv.vhx.tv

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.leanback.app.TvItemsGridFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.ImageCardView
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.Row
import androidx.paging.PagingSource
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import stubs.ott.grantPurchase
import tv.vhx.R
import tv.vhx.StandIns
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.Screen
import tv.vhx.api.models.ExtraFile
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.product.OTTProduct
import tv.vhx.api.models.subscription.UserSubscriptionInfo
import tv.vhx.api.models.video.Video
import tv.vhx.routing.ItemRouter
import tv.vhx.tv.details.CustomTitleHelper
import tv.vhx.tv.details.TvDetailsFragment
import tv.vhx.tv.details.data.TvMovieRowPagingSource
import tv.vhx.tv.details.data.TvPlaylistRowPagingSource
import tv.vhx.tv.details.playlist.row.PlaylistRow
import tv.vhx.tv.home.PurchaseDividerRow
import tv.vhx.tv.home.TvHomeActivity
import tv.vhx.tv.home.TvHomeFragment
import tv.vhx.tv.home.settings.TvSettingsFragment
import tv.vhx.tv.presenter.CardPresenter
import tv.vhx.ui.access.GateFragment
import tv.vhx.ui.item.ItemContext
import tv.vhx.ui.subscription.utils.LineEditText
import tv.vhx.util.Branded

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
class TvHomeTest {

    private val server = StandIns.ottServer()
    private val bob = "bob@example.com"
    /**
     * Built on first use, so a test can sign in, grant a purchase or enable browsing before the
     * home loads.
     */
    private val activity by lazy { Robolectric.buildActivity(TvHomeActivity::class.java).setup().get() }

    /** Runs the app (main thread, clock, background work) until [done], failing after 20 s. */
    private fun settle(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        do {
            // The deadline is checked before each round, and a timeout reports the current screen
            // and every visible text in the window.
            check(System.currentTimeMillis() < end) { "Timed out on ${activity.currentScreen} showing ${texts(activity.window.decorView)}" }
            // Each round advances the main looper's clock by 100 ms so delayed posts run, then
            // waits for Rx work and gives other threads 10 ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            StandIns.awaitRx()
            Thread.sleep(10)
        } while (!done())
    }

    /**
     * Collects non-blank texts depth first, in child order. An invisible view hides its whole
     * subtree, and views that are neither TextViews nor groups add nothing.
     */
    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun home(): TvHomeFragment {
        // The home counts as ready only once its adapter holds at least one row.
        settle { (activity.currentScreen as? TvHomeFragment)?.adapter?.size()?.let { it > 0 } == true }
        return activity.currentScreen as TvHomeFragment
    }

    private fun rows(home: TvHomeFragment): List<Row> = (home.adapter as ArrayObjectAdapter).unmodifiableList()

    /**
     * Picks the first list row whose header name equals the title; first() throws if there is
     * none.
     */
    private fun row(home: TvHomeFragment, title: String) = rows(home).filterIsInstance<ListRow>().first { it.headerItem?.name == title }

    private fun cards(row: ListRow): List<Any> = (row.adapter as ArrayObjectAdapter).unmodifiableList()

    private fun click(home: TvHomeFragment, rowTitle: String, predicate: (Any) -> Boolean) {
        val row = row(home, rowTitle)
        // Calls the listener directly with the first matching card and its row, passing no view
        // holders. settle { true } then runs exactly one round, because the condition is checked
        // after the round.
        home.onItemViewClickedListener.onItemClicked(null, cards(row).first(predicate), null, row)
        settle { true }
    }

    private fun grid(): TvItemsGridFragment {
        // Waits until a grid is current and its view exists, since callers read its adapter and
        // title view next.
        settle { activity.currentScreen is TvItemsGridFragment && (activity.currentScreen as TvItemsGridFragment).view != null }
        return activity.currentScreen as TvItemsGridFragment
    }

    private fun openSettings(): View {
        // Settings is reached through its entry in the library row.
        click(home(), VHXApplication.getString(R.string.library_title)) { it == TvHomeFragment.Entry.Settings }
        settle { activity.currentScreen is TvSettingsFragment }
        return activity.currentScreen!!.requireView()
    }

    /**
     * Returns the latest AlertDialog the shadow has seen, so a later call returns a newer dialog
     * once one is shown.
     */
    private fun latestDialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

    @Test
    fun `T1 a category's grid pages its cards in 4 columns and a card opens its details`() {
        StandIns.signIn(server, bob, "bob-password")
        click(home(), "Drama") { it is TvHomeFragment.Entry.SeeAll }
        val grid = grid()
        val adapter = grid.adapter!!
        // The grid's adapter fills asynchronously, so its size is waited for.
        settle { adapter.size() == 3 }
        val titles = (0 until adapter.size()).map { (adapter.get(it) as CardPresenter.CardItem.Item).itemContext.item.title }
        assertEquals(listOf("Night Train", "Leaving Home", "Coastline"), titles)
        assertEquals(4, grid.gridPresenter.numberOfColumns)
        val card = adapter.get(1) as CardPresenter.CardItem.Item
        // Each card carries its parent and its place in it: the second card has parent 2 and index
        // 1.
        assertEquals(2L, card.itemContext.parent?.id)
        assertEquals(1, card.itemContext.parent?.itemIndex)

        // Clicking a card here starts an activity with ACTION_VIEW, which the shadow records.
        grid.onItemViewClickedListener.onItemClicked(null, card, null, null)
        settle { shadowOf(activity).peekNextStartedActivity()?.action == Intent.ACTION_VIEW }
    }

    @Test
    fun `T1 the purchases grid tells when it is empty and clears that once a title is bought`() {
        StandIns.signIn(server, bob, "bob-password")
        click(home(), VHXApplication.getString(R.string.library_title)) { it == TvHomeFragment.Entry.Purchases }
        // Fetches the grid again on each call, because after going back and reopening the entry a
        // different grid is current.
        val subtitle = { grid().titleView.findViewById<TextView>(R.id.subtitle_text).text.toString() }
        settle { subtitle().isNotEmpty() }
        assertEquals(VHXApplication.getString(R.string.purchases_tab_empty_state_message_text), subtitle())

        // Granting the purchase on the server does not refresh the open grid, so the test goes
        // back and reopens the entry.
        server.grantPurchase(bob, 602)
        activity.onBackPressedDispatcher.onBackPressed()
        click(home(), VHXApplication.getString(R.string.library_title)) { it == TvHomeFragment.Entry.Purchases }
        // With one title bought, the grid holds one card and the empty message is cleared.
        settle { grid().adapter!!.size() == 1 && subtitle().isEmpty() }
    }

    @Test
    fun `T2 focus leaves the grid's title downwards to the cards and goes up by default`() {
        StandIns.signIn(server, bob, "bob-password")
        click(home(), "Shorts") { it is TvHomeFragment.Entry.SeeAll }
        val grid = grid()
        // Shorts uses five columns, where Drama used four.
        assertEquals(5, grid.gridPresenter.numberOfColumns)
        val titleView = grid.titleView
        // The helper is built over the grid's root and title view, and its focus search listener
        // is called directly.
        val helper = CustomTitleHelper(grid.requireView() as ViewGroup, titleView)
        titleView.isFocusable = true
        titleView.requestFocus()
        // Searching down from the title returns the helper's scene root, handing focus to the
        // content below.
        assertSame(helper.sceneRoot, helper.onFocusSearchListener.onFocusSearch(titleView, View.FOCUS_DOWN))
        // Searching up returns null, which leaves the move to the default focus search.
        assertNull(helper.onFocusSearchListener.onFocusSearch(grid.requireView(), View.FOCUS_UP))
    }

    @Test
    fun `T3 T4 a movie's rows split its video from its extras and a playlist is one row`() = runBlocking {
        // Reading the lazy activity launches the app before the paging sources load.
        activity
        // A refresh load with no key, a load size of 20 and no placeholders.
        val params = PagingSource.LoadParams.Refresh<Int>(null, 20, false)
        val movie = (TvMovieRowPagingSource(Collection(id = 32, title = "Harbour Lights", type = "movie")).load(params) as PagingSource.LoadResult.Page).data
        assertEquals(2, movie.size)
        // The first row has no header and holds only video 310; the second, under the extras
        // header, holds only 311.
        assertNull(movie[0].headerItem)
        assertEquals(listOf(310L), cards(movie[0] as ListRow).map { (it as CardPresenter.CardItem.Item).itemContext.item.id })
        assertEquals(VHXApplication.getString(R.string.item_details_extra_header_text), movie[1].headerItem.name)
        assertEquals(listOf(311L), cards(movie[1] as ListRow).map { (it as CardPresenter.CardItem.Item).itemContext.item.id })

        val playlist = ItemContext(Collection(id = 40, title = "Picks", type = "playlist"))
        val page = TvPlaylistRowPagingSource(playlist).load(params) as PagingSource.LoadResult.Page
        // The playlist becomes one PlaylistRow that carries the same ItemContext instance, and a
        // null nextKey means there are no further pages.
        assertSame(playlist, (page.data.single() as PlaylistRow).playlistContext)
        assertNull(page.nextKey)
    }

    @Test
    fun `T5 the signed-in home has a purchases divider before the library, browsing has none`() {
        StandIns.signIn(server, bob, "bob-password")
        val home = home()
        // The row right after the purchases divider must be the library row.
        val index = rows(home).indexOfFirst { it is PurchaseDividerRow }
        assertEquals(VHXApplication.getString(R.string.library_title), rows(home)[index + 1].headerItem.name)
        // Gets the header presenter for the divider row and binds a fresh view holder to it.
        val presenter = home.headersSupportFragment.presenterSelector.getPresenter(rows(home)[index])
        val holder = presenter.onCreateViewHolder(home.requireView() as ViewGroup)
        presenter.onBindViewHolder(holder, rows(home)[index])
        // The divider's header is as tall as tv_purchase_row_divider_height and cannot be clicked.
        assertEquals(activity.resources.getDimensionPixelSize(R.dimen.tv_purchase_row_divider_height), holder.view.layoutParams.height)
        assertFalse(holder.view.isClickable)
    }

    @Test
    fun `T5 browsing without an account shows no divider and no purchases`() {
        VHXApplication.preferences.browsingEnabled = true
        val home = home()
        assertTrue(rows(home).none { it is PurchaseDividerRow })
        // Without an account, the library row holds only the Settings entry.
        assertEquals(listOf(TvHomeFragment.Entry.Settings), cards(row(home, VHXApplication.getString(R.string.library_title))))
    }

    @Test
    fun `T6 deleting the account asks first, deletes it, signs out and restarts`() {
        StandIns.signIn(server, bob, "bob-password")
        // findViewWithText, defined at the end of this file, finds the first view whose text
        // contains Delete account.
        openSettings().findViewWithText("Delete account").performClick()
        settle { ShadowAlertDialog.getLatestAlertDialog() != null }
        // The first dialog asks for confirmation, and its positive button sends the deletion.
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // A dialog with the deleted message follows once the server has removed the customer.
        settle { shadowOf(latestDialog()).message == VHXApplication.getString(R.string.tv_delete_account_deleted_text) }
        assertTrue(server.customers().none { it["email"].asString == bob })
        // Confirming that dialog finishes the activity and starts a new TvHomeActivity, signed
        // out.
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle { activity.isFinishing }
        assertEquals(TvHomeActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        assertFalse(VHXApplication.preferences.isLoggedIn)
    }

    @Test
    fun `T6 a failed deletion tells something went wrong and keeps the account`() {
        StandIns.signIn(server, bob, "bob-password")
        val settings = openSettings()
        // The token is replaced after the settings are open, so the screen stays in place while
        // the deletion request fails.
        VHXApplication.preferences.accessToken = "expired"
        settings.findViewWithText("Delete account").performClick()
        settle { ShadowAlertDialog.getLatestAlertDialog() != null }
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle { shadowOf(latestDialog()).message == VHXApplication.getString(R.string.tv_something_went_wrong_text) }
        // The customer is still on the server and the activity stays open.
        assertTrue(server.customers().any { it["email"].asString == bob })
        assertFalse(activity.isFinishing)
    }

    @Test
    fun `T7 settings offer options by the customer's state`() {
        VHXApplication.preferences.browsingEnabled = true
        // drop(1) skips the first visible text, which comes before the options.
        assertEquals(listOf("Sign in", "Subscribe", "Restore purchases", "Contact support", "Legal information"), texts(openSettings()).drop(1))

        StandIns.signIn(server, bob, "bob-password")
        // showHome rebuilds the home so that the settings reflect the signed-in customer.
        activity.showHome()
        assertEquals(
            listOf("Subscribe", "Continuous playback: On", "Loop videos: Off", "Sign out", "Delete account", "Contact support", "Legal information"),
            texts(openSettings()).drop(1)
        )

        // A subscriber through another store may not delete the account here.
        VHXApplication.preferences.userSubscriptionInfo = UserSubscriptionInfo(UserSubscriptionInfo.STATUS_ENABLED, "web")
        // With an enabled web subscription, Manage subscription replaces Subscribe and Delete
        // account disappears, matching DeleteAccountHelperTest, where a web subscription is not
        // deletable on Android.
        activity.showHome()
        val options = texts(openSettings()).drop(1)
        assertEquals(listOf("Manage subscription", "Continuous playback: On", "Loop videos: Off", "Sign out", "Contact support", "Legal information"), options)
    }

    @Test
    fun `T1 T3 T4 a series card opens its grid, a movie's and a playlist's their rows, whose cards open`() {
        VHXApplication.preferences.browsingEnabled = true
        // id(n) builds a predicate that matches an item card whose item id is n; other card kinds
        // never match.
        val id = { wanted: Long -> { card: Any -> (card as? CardPresenter.CardItem.Item)?.itemContext?.item?.id == wanted } }
        // Item 10 in Featured opens a grid of two seasons.
        click(home(), "Featured", id(10))
        settle { grid().adapter!!.size() == 2 }
        // The series grid, come back to from a season's, opens the next season.
        grid().onItemViewClickedListener.onItemClicked(null, grid().adapter!!.get(0), null, null)
        settle { grid().title == "Season 1" }
        activity.onBackPressedDispatcher.onBackPressed()
        grid().onItemViewClickedListener.onItemClicked(null, grid().adapter!!.get(1), null, null)
        settle { grid().title == "Season 2" }
        // Two backs leave the season grid and the series grid and return to the home.
        repeat(2) { activity.onBackPressedDispatcher.onBackPressed() }
        click(home(), "Drama", id(20))
        // Item 20 in Drama opens TvDetailsFragment with one row, whose single card starts an
        // ACTION_VIEW activity.
        settle { (activity.currentScreen as? TvDetailsFragment)?.adapter?.size() == 1 }
        val details = activity.currentScreen as TvDetailsFragment
        val row = details.adapter.get(0) as ListRow
        details.onItemViewClickedListener.onItemClicked(null, cards(row).single(), null, row)
        settle { shadowOf(activity).peekNextStartedActivity()?.action == Intent.ACTION_VIEW }

        // Navigates straight to the target that ItemRouter gives for playlist 30, without clicking
        // a card.
        activity.navigateTo(ItemRouter(Screen.BROWSE).getTargetFor(ItemContext(Collection(id = 30, title = "Behind the Scenes", type = "playlist"))))
        // The playlist screen shows its title and its two videos' titles.
        settle { texts(activity.window.decorView).containsAll(listOf("Behind the Scenes", "On Set", "Cutting Room")) }
    }

    @Test
    fun `T1 rows and grids show products and extra files, and cards their thumbnails, a locked file leads to the gate`() {
        // The purchase is granted before sign-in, so the first home load already reflects it.
        server.grantPurchase(bob, 602)
        StandIns.signIn(server, bob, "bob-password")
        // The Spotlight row includes a product among its item cards.
        assertTrue(cards(row(home(), "Spotlight")).any { (it as? CardPresenter.CardItem.Item)?.itemContext?.item is OTTProduct })
        click(home(), "Extras and events") { it is TvHomeFragment.Entry.SeeAll }
        // The grid holds six cards, and the first is an extra file.
        settle { grid().adapter!!.size() == 6 }
        assertTrue((grid().adapter!!.get(0) as CardPresenter.CardItem.Item).itemContext.item is ExtraFile)
        // findViewsWithText also matches longer texts that contain Night Train, so the exact text
        // is required. The card view sits two parents above its title.
        val product = {
            ArrayList<View>().apply { grid().requireView().findViewsWithText(this, "Night Train", View.FIND_VIEWS_WITH_TEXT) }
                .first { (it as TextView).text == "Night Train" }.parent.parent as ImageCardView
        }
        // Waits until the card's main image has loaded as a bitmap.
        settle { product().mainImage is BitmapDrawable }
        // A file sold with a title the customer holds opens; one they may not open leads to the start gate.
        grid().onItemViewClickedListener.onItemClicked(null, grid().adapter!!.get(5), null, null)
        // The sixth card opens its file by starting an activity with the file's location as data.
        assertEquals("https://files.example.com/night-train-stills.pdf", shadowOf(activity).nextStartedActivity.dataString)
        // The fifth card is a file the customer may not open.
        grid().onItemViewClickedListener.onItemClicked(null, grid().adapter!!.get(4), null, null)
        settle { activity.currentScreen is GateFragment }
    }

    @Test
    fun `G7 G12 the TV gate's dialogs show, the parental gate, then the reset offer for a wrong password`() {
        // With no sign-in and no browsing, the activity opens at the start screen.
        settle { activity.findViewById<View>(R.id.start_sign_in_button) != null }
        activity.findViewById<View>(R.id.start_sign_in_button).performClick()
        settle { ShadowDialog.getLatestDialog() is androidx.appcompat.app.AlertDialog }
        val gate = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        // The parental gate question holds at least two numbers, and the answer typed is the
        // product of the first two. The destructuring fails if fewer than two numbers are found.
        val (a, b) = Regex("\\d+").findAll(gate.findViewById<TextView>(android.R.id.message)!!.text).map { it.value.toInt() }.toList()
        gate.findViewById<EditText>(R.id.parental_gate_answer)!!.setText("${a * b}")
        gate.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle { activity.findViewById<View>(R.id.signin_email) != null }
        activity.findViewById<LineEditText>(R.id.signin_email).editText!!.setText(bob)
        activity.findViewById<View>(R.id.signin_login).performClick()
        settle { activity.findViewById<View>(R.id.sign_in_password_field) != null }
        activity.findViewById<LineEditText>(R.id.sign_in_password_field).editText!!.setText("wrong")
        activity.findViewById<View>(R.id.sign_in_password_continue).performClick()
        // Waits for a dialog other than the parental gate, compared by identity.
        settle { ShadowDialog.getLatestDialog() !== gate }
        val offer = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        // A wrong password brings up a dialog with the sign-in failed message.
        assertEquals(VHXApplication.getString(R.string.subscription_sign_in_failed_message), offer.findViewById<TextView>(android.R.id.message)!!.text.toString())
    }

    @Test
    fun `G5 G9 the TV gate lists the terms and privacy addresses, and back browses to the TV home`() {
        // Without sign-in the activity starts at GateFragment, and the test waits for its
        // disclaimer.
        settle { activity.currentScreen is GateFragment && activity.findViewById<View>(R.id.subscription_step_disclaimer) != null }
        // single() requires the disclaimer to hold exactly one visible text.
        val disclaimer = texts(activity.findViewById(R.id.subscription_step_disclaimer)).single()
        assertTrue(disclaimer.endsWith("Terms of Service: ${Branded.getTermsOfServiceUrl()}\nPrivacy Policy: ${Branded.getPrivacyPolicyUrl()}"))
        // Back from the gate turns browsing on and shows the TV home instead of finishing.
        activity.onBackPressedDispatcher.onBackPressed()
        home()
        assertTrue(VHXApplication.preferences.browsingEnabled)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun `T7 support and legal show the brand's addresses, playback toggles change the player's preferences`() {
        StandIns.signIn(server, bob, "bob-password")
        val settings = openSettings()
        settings.findViewWithText("Contact support").performClick()
        // Clicking Contact support adds a line with the branded_support_url string to the settings
        // view.
        assertTrue(texts(settings).contains("Contact support: ${VHXApplication.getString(R.string.branded_support_url)}"))
        settings.findViewWithText("Legal information").performClick()
        assertTrue(texts(settings).any { it.endsWith("Privacy Policy: ${Branded.getPrivacyPolicyUrl()}") })
        settings.findViewWithText("Continuous playback: On").performClick()
        // Clicking the On toggle turns continuous playback off in the preferences.
        assertFalse(VHXApplication.preferences.continuousPlayback)
    }
}

/**
 * Collects every view under this one whose text contains the given text, ignoring case, and
 * returns the first in tree order. first() throws NoSuchElementException when nothing matches.
 */
private fun View.findViewWithText(text: String): View {
    val found = ArrayList<View>()
    findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT)
    return found.first()
}
