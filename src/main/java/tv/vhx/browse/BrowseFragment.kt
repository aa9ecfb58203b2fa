/*
 * Home screen that joins three adapters into one vertical list through a ConcatAdapter:
 * notification banner, featured carousels, then paged category rows. Featured categories and the
 * banner load once per view through Rx, while category rows come from a paging source asking for
 * ROWS_PAGE_SIZE categories a page. Every row for the same category id shares one items source
 * held in itemsSources. Item taps go through ItemRouter, and a denied extra file passes the
 * parental gate and then goes to GateActionRouter's target. Trailers in attached featured rows
 * play on resume and pause on pause.
 */
package tv.vhx.browse

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.lifecycleScope
import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.PagingSource
import androidx.paging.PagingState
import androidx.paging.cachedIn
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.valrebex.player.ott.models.Item
import com.valrebex.player.ott.models.video.OttVideo
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.rx2.await
import tv.vhx.BaseFragment
import tv.vhx.R
import tv.vhx.api.analytics.Screen
import tv.vhx.api.models.collection.Collection
import tv.vhx.collection.ItemDetailsFragment
import tv.vhx.controllers.ExtraFileController
import tv.vhx.extension.debugLog
import tv.vhx.interactors.parentalgate.ParentalGateInteractor
import tv.vhx.navigation.NavigationOptions
import tv.vhx.navigation.toNavigationTarget
import tv.vhx.notifications.NotificationSession
import tv.vhx.routing.GateActionRouter
import tv.vhx.routing.ItemRouter
import tv.vhx.ui.item.ItemContext
import tv.vhx.video.VideoDetailsFragment

/**
 * The app's home: the brand's notification banner, its featured carousels, then its categories
 * by page, each a row of items. Picking an item or a category title opens it.
 */
class BrowseFragment : BaseFragment() {

    override val screen: Screen get() = Screen.BROWSE

    /**
     * Cleared rather than disposed in onDestroyView, so the same container takes new subscriptions
     * when the view is built again.
     */
    private val disposables = CompositeDisposable()

    /** One items source per category, so rows of a reloaded page keep (and reload) theirs. */
    private val itemsSources = mutableMapOf<Long, BrowseRowItemsSource>()

    /**
     * Created with the fragment, so the next view's ConcatAdapter reuses it; the other adapters
     * are built per view with its lifecycle scope.
     */
    private val notificationAdapter = NotificationAdapter()
    private var featuredAdapter: FeaturedCategoryRowAdapter? = null
    private var rowsAdapter: CategoryRowPagingAdapter? = null
    private var rowsList: RecyclerView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_browse, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val scope = viewLifecycleOwner.lifecycleScope
        val featured = FeaturedCategoryRowAdapter(scope, ::onFeaturedItemSelected).also { featuredAdapter = it }
        val rows = CategoryRowPagingAdapter(scope, RecyclerView.RecycledViewPool(), ::onItemSelected).also { rowsAdapter = it }
        rowsList = view.findViewById<RecyclerView>(R.id.browse_rows).apply {
            layoutManager = LinearLayoutManager(context)
            // Order sets the screen: banner first, featured carousels next, category rows last.
            adapter = ConcatAdapter(notificationAdapter, featured, rows)
        }

        // On failure the featured section stays empty and only a debug log is written.
        BrowseApi.featuredCategories().observeOn(AndroidSchedulers.mainThread()).subscribeBy(
            onSuccess = { categories -> featured.submitList(categories.map(::row)) },
            onError = { debugLog("Featured categories failed to load", it) }
        ).addTo(disposables)
        // A banner without a message and a failed request both submit null.
        BrowseApi.notification().observeOn(AndroidSchedulers.mainThread()).subscribeBy(
            onSuccess = { notification ->
                notificationAdapter.submit(notification.message?.let { BrowseRow.NotificationRow(NotificationSession(it)) })
            },
            onError = { notificationAdapter.submit(null) }
        ).addTo(disposables)

        // cachedIn keeps loaded pages in the view's scope, so collecting again reuses them instead
        // of refetching.
        val pages = Pager(PagingConfig(pageSize = ROWS_PAGE_SIZE, enablePlaceholders = false)) { CategoriesPagingSource() }
            .flow.cachedIn(scope)
        scope.launch { pages.collectLatest { rows.submitData(it) } }

        // A right answer to the parental gate asked for a locked extra file leads to what unlocks it.
        ParentalGateInteractor.answerResultLiveData.observe(viewLifecycleOwner) { answer ->
            val itemContext = answer.data as? ItemContext<*>
            // Only a correct answer to the extra-file event with an ItemContext payload reopens
            // the item; a second denial goes straight to the gate action instead of asking again.
            if (answer.isCorrect && answer.eventName == ItemDetailsFragment.ITEM_EXTRA && itemContext != null) open(itemContext, ::navigateToGateAction)
        }
    }

    override fun onResume() {
        super.onResume()
        // Reaches only featured rows currently attached to the list; rows scrolled off get no
        // call.
        featuredRows().forEach { it.requestPlayTrailer() }
    }

    override fun onPause() {
        featuredRows().forEach { it.requestPauseTrailer() }
        super.onPause()
    }

    override fun onDestroyView() {
        // Cancels pending loads so their callbacks never reach adapters of the destroyed view.
        disposables.clear()
        rowsList?.adapter = null
        rowsList = null
        featuredAdapter = null
        rowsAdapter = null
        super.onDestroyView()
    }

    /**
     * Checks each attached child's holder and keeps the featured rows; empty once the view is
     * gone.
     */
    private fun featuredRows(): List<FeaturedCategoryRowAdapter.ViewHolder> {
        val list = rowsList ?: return emptyList()
        return (0 until list.childCount).mapNotNull { list.getChildViewHolder(list.getChildAt(it)) as? FeaturedCategoryRowAdapter.ViewHolder }
    }

    /**
     * getOrPut hands back the existing source for a category id already seen, so a reloaded page
     * keeps its rows' sources; the lock guards the map, which both featured loading and paging
     * reach.
     */
    private fun row(category: Collection) =
        BrowseRow.CategoryRow(category, synchronized(itemsSources) { itemsSources.getOrPut(category.id) { BrowseRowItemsSource(category) } })

    /**
     * Opens the item (a card) or the category (a row title, a "see more" cell) on its screen; an
     * extra file the customer may not open asks the parental gate first.
     */
    private fun onItemSelected(itemContext: ItemContext<Item>) = open(itemContext) { denied ->
        ParentalGateInteractor.createParentalGateOrDoAction(homeActivity, ItemDetailsFragment.ITEM_EXTRA, itemContext) { navigateToGateAction(denied) }
    }

    /**
     * ItemRouter throws ExtraFileAccessDeniedException instead of returning a target; the caller
     * chooses what a denial does.
     */
    private fun open(itemContext: ItemContext<*>, onDenied: (ExtraFileController.ExtraFileAccessDeniedException) -> Unit) {
        try {
            homeActivity?.navigateTo(ItemRouter(Screen.BROWSE).getTargetFor(itemContext))
        } catch (e: ExtraFileController.ExtraFileAccessDeniedException) {
            onDenied(e)
        }
    }

    /** Opens what lifts the denial: the start gate, or the title's purchase. */
    private fun navigateToGateAction(error: ExtraFileController.ExtraFileAccessDeniedException) {
        // The target comes asynchronously; if none comes, the tap only writes a log.
        GateActionRouter(Screen.BROWSE).getTargetFor(error.accessDenied)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(onSuccess = { homeActivity?.navigateTo(it) }, onError = { debugLog("No gate action for the extra file", it) })
            .addTo(disposables)
    }

    /** A featured card opens like any item; its takeover image starts a video at once, fullscreen. */
    private fun onFeaturedItemSelected(itemContext: ItemContext<Item>, playFullTakeover: Boolean) {
        val video = itemContext.item as? OttVideo
        // Only a video opened from its takeover image skips the gate handling in onItemSelected.
        if (playFullTakeover && video != null) {
            homeActivity?.navigateTo(
                VideoDetailsFragment.newInstance(video.id, itemContext.parent, null, NavigationOptions.FULLSCREEN).toNavigationTarget()
            )
        } else {
            onItemSelected(itemContext)
        }
    }

    /** The brand's categories other than the featured ones, [ROWS_PAGE_SIZE] a page. */
    private inner class CategoriesPagingSource : PagingSource<Int, BrowseRow.CategoryRow>() {
        override suspend fun load(params: LoadParams<Int>): LoadResult<Int, BrowseRow.CategoryRow> = try {
            // Pages count from 1; a null key is the first load.
            val page = params.key ?: 1
            val result = BrowseApi.categories(page, ROWS_PAGE_SIZE).await()
            // Categories fetched so far, taking every earlier page as full: page 3 with 4 items
            // gives 2 × 5 + 4 = 14, and a total of 14 ends paging.
            val loaded = (page - 1) * ROWS_PAGE_SIZE + result.items.size
            LoadResult.Page(
                data = result.items.map(::row),
                prevKey = (page - 1).takeIf { it >= 1 },
                nextKey = (page + 1).takeIf { result.items.isNotEmpty() && loaded < result.total }
            )
        } catch (e: Exception) {
            // A failed page becomes an Error result that Paging reports through its load state, so
            // the collector is not stopped by the exception.
            LoadResult.Error(e)
        }

        /**
         * No refresh key, so a refresh starts again from page 1.
         */
        override fun getRefreshKey(state: PagingState<Int, BrowseRow.CategoryRow>): Int? = null
    }

    companion object {
        const val TAG = "BrowseFragment"
        /**
         * Also the per_page sent to the API, which the loaded-count arithmetic relies on.
         */
        const val ROWS_PAGE_SIZE = 5
    }
}
