/*
 * Builds the browse rows once per view. onViewCreated fetches the categories, then each category's
 * items in turn, and sets all rows on the rows adapter at once. Item cards and action entries
 * share one class-keyed presenter selector. The click listener sends Entry items to open, which
 * pushes a grid or the settings screen through TvHomeActivity; every other item goes to the item
 * router. A failed request becomes an empty list rather than an error, so the library row still
 * shows.
 */
package tv.vhx.tv.home

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.leanback.app.BrowseSupportFragment
import androidx.leanback.app.TvItemsGridFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.ClassPresenterSelector
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.ListRowPresenter
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.Row
import androidx.leanback.widget.RowHeaderPresenter
import androidx.leanback.widget.RowPresenter
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.rx2.await
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.Screen
import tv.vhx.api.models.collection.Collection
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.navigation.NavigationController
import tv.vhx.routing.ItemRouter
import tv.vhx.tv.OnCardItemViewClickedListener
import tv.vhx.tv.home.settings.TvSettingsFragment
import tv.vhx.tv.itemsgrid.ItemsPagingSourceFactory
import tv.vhx.tv.presenter.CardPresenter
import tv.vhx.ui.item.ContextParent
import tv.vhx.ui.item.ItemContext
import tv.vhx.ui.subscription.TvIasActionView

/**
 * The TV home: a row of cards per category of the brand (with "See all", its grid), then, below the
 * purchases divider among the headers, the library: Purchases (signed in) and Settings.
 */
class TvHomeFragment : BrowseSupportFragment() {

    /** A home action that is no catalogue item. */
    sealed class Entry {
        /**
         * Opens the grid of one category; this card ends that category's row.
         */
        data class SeeAll(val category: Collection) : Entry()
        /**
         * Added only for a signed-in customer.
         */
        object Purchases : Entry()
        object Settings : Entry()
    }

    /**
     * Holds the rows of the browse area, replaced as a whole by onViewCreated.
     */
    private val rowsAdapter = ArrayObjectAdapter(ClassPresenterSelector().apply {
        addClassPresenter(ListRow::class.java, ListRowPresenter())
    })

    /**
     * Maps each card class to its presenter. Entry's subclasses reach EntryPresenter because
     * ClassPresenterSelector falls back to superclasses when an exact class is not registered.
     */
    private val cardsPresenter = ClassPresenterSelector().apply {
        addClassPresenter(CardPresenter.CardItem.Item::class.java, CardPresenter.getInstance())
        addClassPresenter(Entry::class.java, EntryPresenter())
    }

    /**
     * This is null while detached or when the host activity is no NavigationController.
     */
    private val navigationController get() = activity as? NavigationController

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = VHXApplication.getString(R.string.app_name)
        headersState = HEADERS_ENABLED
        // The purchases divider stands among the row headers, as blank space.
        setHeaderPresenterSelector(ClassPresenterSelector().apply {
            addClassPresenter(PurchaseDividerRow::class.java, PurchaseDividerPresenter())
            // Any other row, ListRow included, falls back to the standard header through its Row
            // superclass.
            addClassPresenter(Row::class.java, RowHeaderPresenter())
        })
        adapter = rowsAdapter
        onItemViewClickedListener = object : OnCardItemViewClickedListener() {
            // Cards picked on the home are routed as picks from the browse screen.
            private var itemRouter: ItemRouter? = ItemRouter(Screen.BROWSE)
            override fun setNavigationController(navigationController: NavigationController?) = Unit
            override fun getNavigationController(): NavigationController? = navigationController
            override fun getItemRouter(): ItemRouter? = itemRouter
            override fun setItemRouter(itemRouter: ItemRouter?) {
                this.itemRouter = itemRouter
            }

            override fun onItemClicked(itemViewHolder: Presenter.ViewHolder?, item: Any?, rowViewHolder: RowPresenter.ViewHolder?, row: Row?) {
                // Entries go to open; everything else, the item cards, goes to the inherited
                // routing.
                if (item is Entry) open(item) else super.onItemClicked(itemViewHolder, item, rowViewHolder, row)
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The loads run with the view's lifecycle, so leaving the view cancels them. Rows appear
        // only after every category has been fetched.
        viewLifecycleOwner.lifecycleScope.launch {
            val rows = mutableListOf<Any>()
            // Categories load one after another, each awaiting its items, so n categories take n +
            // 1 sequential requests. If the categories request fails, only the library row is
            // shown.
            runCatching { BrandInteractor.siteApiClient.categories().await() }.getOrDefault(emptyList()).forEach { category ->
                val items = runCatching { BrandInteractor.siteApiClient.collection(category.id).items().await() }.getOrDefault(emptyList())
                val cards = ArrayObjectAdapter(cardsPresenter)
                items.forEachIndexed { index, item ->
                    val parent = ContextParent.from(ItemContext(category))?.apply {
                        itemIndex = index
                        itemsTotal = items.size
                    }
                    cards.add(CardPresenter.CardItem.Item(ItemContext(item, parent)))
                }
                // This card is appended after the items, so it is the last card, even when the
                // category's items failed to load.
                cards.add(Entry.SeeAll(category))
                rows += ListRow(HeaderItem(category.id, category.title), cards)
            }
            val library = ArrayObjectAdapter(cardsPresenter)
            // The divider and Purchases appear only for a signed-in customer. Settings always
            // appears, so the library row is never empty.
            if (VHXApplication.preferences.isLoggedIn) {
                rows += PurchaseDividerRow()
                library.add(Entry.Purchases)
            }
            library.add(Entry.Settings)
            rows += ListRow(HeaderItem(LIBRARY_ROW_ID, VHXApplication.getString(R.string.library_title)), library)
            // All rows are replaced at once. The null comparator means no diffing is done.
            rowsAdapter.setItems(rows, null)
        }
    }

    private fun open(entry: Entry) {
        // Entries open only under TvHomeActivity; under any other host the click does nothing.
        val activity = activity as? TvHomeActivity ?: return
        when (entry) {
            is Entry.SeeAll -> activity.navigateToFragment(
                TvItemsGridFragment.newInstance(
                    ItemContext(entry.category), entry.category.title, Screen.BROWSE,
                    ItemsPagingSourceFactory.ContentType.Collection(entry.category.id)
                ),
                TvItemsGridFragment::class.java.name
            )
            // The purchases grid uses the PURCHASES_ID collection and the newInstance overload
            // without an item context.
            Entry.Purchases -> activity.navigateToFragment(
                TvItemsGridFragment.newInstance(
                    VHXApplication.getString(R.string.library_purchases_title), Screen.PURCHASES,
                    ItemsPagingSourceFactory.ContentType.Collection(ItemsPagingSourceFactory.PURCHASES_ID)
                ),
                TvItemsGridFragment::class.java.name
            )
            // Each target is tagged with its class name, which also names its back-stack entry.
            Entry.Settings -> activity.navigateToFragment(TvSettingsFragment(), TvSettingsFragment::class.java.name)
        }
    }

    /** An action card: its label on a TV button. */
    private class EntryPresenter : Presenter() {
        /**
         * Every entry is drawn as a TvIasActionView and labelled in onBindViewHolder.
         */
        override fun onCreateViewHolder(parent: ViewGroup) = ViewHolder(TvIasActionView(parent.context))

        /**
         * Each entry kind has a fixed label. An item of any other type sets the title to null.
         */
        override fun onBindViewHolder(viewHolder: ViewHolder, item: Any?) {
            (viewHolder.view as TvIasActionView).title = when (item) {
                is Entry.SeeAll -> VHXApplication.getString(R.string.tv_home_see_all_text)
                Entry.Purchases -> VHXApplication.getString(R.string.library_purchases_title)
                Entry.Settings -> VHXApplication.getString(R.string.settings_title_text)
                else -> null
            }
        }

        /**
         * Unbinding leaves the title as it is; the next bind overwrites it.
         */
        override fun onUnbindViewHolder(viewHolder: ViewHolder) = Unit
    }

    companion object {
        /**
         * Header id of the library row; the category rows use the category ids.
         */
        private const val LIBRARY_ROW_ID = -1L
    }
}
