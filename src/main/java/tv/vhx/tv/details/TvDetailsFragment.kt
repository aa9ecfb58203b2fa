/*
 * Builds a TV details screen from four bundle arguments that the companion's targetFor fills in.
 * onCreate installs a paging row adapter, with a presenter chosen per row class, and a click
 * listener that routes cards. onViewCreated starts a pager, and its source depends on whether the
 * collection's type equals the movie constant. Each PagingData from the pager's flow is submitted
 * to that same adapter. collectLatest abandons a submission still running once a newer one
 * arrives. The collection is read lazily from the arguments, so the arguments must be set before
 * it is first used.
 */
package tv.vhx.tv.details

import android.os.Bundle
import android.view.View
import androidx.core.os.bundleOf
import androidx.leanback.app.RowsSupportFragment
import androidx.leanback.app.TvItemsGridFragment
import androidx.leanback.widget.ClassPresenterSelector
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.ListRowPresenter
import androidx.leanback.widget.Row
import androidx.lifecycle.lifecycleScope
import androidx.paging.Pager
import androidx.paging.PagingConfig
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import tv.vhx.api.analytics.Screen
import tv.vhx.api.models.collection.Collection
import tv.vhx.navigation.NavigationController
import tv.vhx.navigation.NavigationTarget
import tv.vhx.navigation.toNavigationTarget
import tv.vhx.routing.ItemRouter
import tv.vhx.tv.OnCardItemViewClickedListener
import tv.vhx.tv.adapter.PagingObjectAdapter
import tv.vhx.tv.details.data.TvMovieRowPagingSource
import tv.vhx.tv.details.data.TvPlaylistRowPagingSource
import tv.vhx.tv.details.playlist.row.PlaylistRow
import tv.vhx.tv.details.playlist.row.PlaylistRowPresenter
import tv.vhx.tv.itemsgrid.ItemsPagingSourceFactory
import tv.vhx.ui.item.ItemContext

/**
 * A movie's or playlist's TV details: a movie's video card and its extras row
 * ([TvMovieRowPagingSource]), or the playlist's row ([TvPlaylistRowPagingSource]). A card opens where
 * the item router sends it.
 */
class TvDetailsFragment : RowsSupportFragment() {

    /**
     * requireArguments throws when the fragment has no arguments. A missing title or type gives
     * null, and a missing id gives 0 from getLong.
     */
    private val collection by lazy(LazyThreadSafetyMode.NONE) {
        requireArguments().run { Collection(id = getLong(ARG_ID), title = getString(ARG_TITLE), type = getString(ARG_TYPE)) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The ListRowPresenter given to the constructor is replaced at once by the selector, which
        // maps ListRow and PlaylistRow to their presenters. PlaylistRowPresenter launches in the
        // fragment's lifecycleScope, not the view's, so its loads end on unbind or when the
        // fragment is destroyed.
        adapter = PagingObjectAdapter<Row>(ListRowPresenter()).apply {
            presenterSelector = ClassPresenterSelector()
                .addClassPresenter(ListRow::class.java, ListRowPresenter())
                .addClassPresenter(PlaylistRow::class.java, PlaylistRowPresenter(lifecycleScope))
        }
        onItemViewClickedListener = object : OnCardItemViewClickedListener() {
            // Screen.valueOf throws if the screen argument is missing (the !!) or matches no
            // Screen constant. targetFor stores screen.name, which valueOf reads back.
            private var itemRouter: ItemRouter? = ItemRouter(Screen.valueOf(requireArguments().getString(ARG_SCREEN)!!))
            override fun setNavigationController(navigationController: NavigationController?) = Unit
            // Navigation goes through the hosting activity. If that activity is no
            // NavigationController, the result is null, and the setter above ignores whatever it
            // is given.
            override fun getNavigationController(): NavigationController? = activity as? NavigationController
            override fun getItemRouter(): ItemRouter? = itemRouter
            override fun setItemRouter(itemRouter: ItemRouter?) {
                this.itemRouter = itemRouter
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        @Suppress("UNCHECKED_CAST")
        val rows = adapter as PagingObjectAdapter<Row>
        // Collection is tied to the view's lifecycle. It stops when the view is destroyed, and a
        // recreated view starts a new Pager.
        viewLifecycleOwner.lifecycleScope.launch {
            // Placeholders are off, so the adapter's size counts only the rows loaded so far.
            Pager(PagingConfig(pageSize = ItemsPagingSourceFactory.PAGE_SIZE, enablePlaceholders = false)) {
                // The factory runs for each new PagingSource, for example on refresh. The type
                // "movie" takes the movie row source; every other type, "playlist" included, takes
                // the playlist source.
                if (collection.type == MOVIE) TvMovieRowPagingSource(collection) else TvPlaylistRowPagingSource(ItemContext(collection))
            }.flow.collectLatest { rows.submitData(it) }
        }
    }

    companion object {
        private const val ARG_ID = "arg_id"
        private const val ARG_TITLE = "arg_title"
        private const val ARG_TYPE = "arg_type"
        private const val ARG_SCREEN = "arg_screen"
        private const val MOVIE = "movie"

        /** Where a collection picked on [screen] opens on TV: a movie or playlist here, anything else in its grid. */
        fun targetFor(itemContext: ItemContext<Collection>, screen: Screen): NavigationTarget {
            val collection = itemContext.item
            // Only "movie" and "playlist" open this fragment. Any other type, null included, opens
            // TvItemsGridFragment over ContentType.Collection of the collection's id.
            return when (collection.type) {
                MOVIE, "playlist" -> TvDetailsFragment().apply {
                    // The screen is stored by name so that onCreate can turn it back into a Screen
                    // with valueOf.
                    arguments = bundleOf(ARG_ID to collection.id, ARG_TITLE to collection.title, ARG_TYPE to collection.type, ARG_SCREEN to screen.name)
                }
                else -> TvItemsGridFragment.newInstance(itemContext, collection.title, screen, ItemsPagingSourceFactory.ContentType.Collection(collection.id))
            }.toNavigationTarget()
        }
    }
}
