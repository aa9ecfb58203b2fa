/*
 * Loads one collection by id, taken from the saved arguments or a deep link, and for a series also
 * its seasons. From it the model publishes the collection's context, the details row built from it
 * and its calls to action, and a paged item list. The list follows a Query state: changing season
 * or ordering replaces the Query, and flatMapLatest starts a new Pager. Calls to action are
 * recomputed for each season shown. Unlock passes through the parental gate first, while other
 * actions go straight to [UiActions].
 */
package tv.vhx.collection

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.PagingData
import androidx.paging.PagingSource
import androidx.paging.PagingState
import androidx.paging.cachedIn
import com.valrebex.player.ott.models.video.OttVideo
import com.valrebex.player.ott.models.video.metadata.SearchableMetadata
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.plusAssign
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.rx2.await
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.Screen
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.live.LiveEvent
import tv.vhx.controllers.UserController
import tv.vhx.controllers.access.AccessResult
import tv.vhx.extension.debugLog
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.interactors.collection.ContinueWatchingInteractor
import tv.vhx.navigation.NavigationTarget
import tv.vhx.routing.GateActionRouter
import tv.vhx.ui.dialog.SortItemsDialogFactory
import tv.vhx.ui.item.ContextParent
import tv.vhx.ui.item.ItemContext
import tv.vhx.ui.item.ItemDetailsView
import tv.vhx.ui.item.action.CallToActionButton
import tv.vhx.ui.item.listing.ItemsListAction
import tv.vhx.ui.item.listing.ItemsPagingAdapter
import tv.vhx.ui.item.listing.fetchListedItems
import tv.vhx.ui.item.listing.header.ItemsListHeader
import tv.vhx.util.Branded
import tv.vhx.util.DeepLinkHelper

/**
 * The collection an [ItemDetailsFragment] shows ([ItemDetailsFragment.ITEM_ID_EXTRA]): its details
 * row with its calls to action, and its items, a season at a time for a series, in the chosen order.
 */
class ItemDetailsViewModel(
    savedStateHandle: SavedStateHandle,
    private val forceHideDetails: Boolean
) : ViewModel() {

    /**
     * Builds the saved state from the creation extras, so the fragment's arguments can be read in
     * init.
     */
    class Factory(private val forceHideDetails: Boolean) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T =
            ItemDetailsViewModel(extras.createSavedStateHandle(), forceHideDetails) as T
    }

    /** What the model asks of its screen. */
    interface UiActions {
        fun onItemsListAction(itemsListAction: ItemsListAction)
        fun showMetadataSearch(searchableMetadata: SearchableMetadata)
        fun showOptionsDialogForItem(itemContext: ItemContext<*>)
        fun showErrorMessage(error: Exception)
        fun setReminder(itemContext: ItemContext<*>)
        fun navigateTo(navigationTarget: NavigationTarget)
        fun onStartWatchingPressed(itemContext: ItemContext<OttVideo>)
    }

    /** The calls to action of the details row. */
    sealed class CallToAction {
        data class StartWatching(val itemContext: ItemContext<OttVideo>) : CallToAction()
        data class SetReminder(val itemContext: ItemContext<LiveEvent>) : CallToAction()

        /** Unlock the collection, for a customer its products are missing to; behind the parental gate. */
        data class Unlock(val itemContext: ItemContext<Collection>) : CallToAction()
    }

    /**
     * Everything one item list depends on. Each new value makes [items] drop the old Pager and
     * page from the start.
     */
    private data class Query(val collection: Collection, val season: Collection?, val ordering: SortItemsDialogFactory.Ordering)

    private val disposables = CompositeDisposable()
    private var uiActions: UiActions? = null
    private var deepLinkParameters: DeepLinkHelper.DeepLinkParameters? = null
    private var seasons: List<Collection> = emptyList()
    /**
     * Set by the first call to load, so any later id, from a deep link or otherwise, is ignored. A
     * failed load is not retried either.
     */
    private var loadStarted = false

    private val _itemContext = MutableStateFlow<ItemContext<*>?>(null)
    val itemContext: StateFlow<ItemContext<*>?> = _itemContext

    /** The details row shows, unless forced off, for anything but a category (shown as a grid). */
    val includeDetailsSection: Boolean
        get() = !forceHideDetails && (itemContext.value?.item as? Collection)?.type != CATEGORY

    private val _isLoadingContent = MutableStateFlow(false)
    val isLoadingContent: Flow<Boolean> = _isLoadingContent

    private val callToActions = MutableStateFlow<List<CallToAction>>(emptyList())

    /**
     * Emits null until the collection has loaded, and also whenever the details row is hidden. It
     * is recomputed when either the context or the calls to action change.
     */
    val itemDetailsViewState: Flow<ItemDetailsView.State?> = combine(itemContext, callToActions) { itemContext, callToActions ->
        val collection = itemContext?.item as? Collection
        if (collection == null || !includeDetailsSection) return@combine null
        ItemDetailsView.State(
            title = collection.title,
            description = collection.description,
            callToActions = callToActions.map(::buttonState),
            metadata = collection.metadata.orEmpty(),
            onMetadataSelected = { uiActions?.showMetadataSearch(it) }
        )
    }

    /**
     * The first value is true when the gate should open for the action. navigateToTarget sets it
     * to false before running Unlock, so an observer attaching again sees no pending gate.
     */
    private val _shouldOpenParentalGate = MutableLiveData<Pair<Boolean, CallToAction>>()
    val shouldOpenParentalGateLiveData: LiveData<Pair<Boolean, CallToAction>> = _shouldOpenParentalGate

    private val query = MutableStateFlow<Query?>(null)

    var currentOrdering: SortItemsDialogFactory.Ordering = SortItemsDialogFactory.Ordering.Default
        set(value) {
            field = value
            // Before the first Query exists, the ordering is only stored, and load picks it up for
            // that first Query.
            query.value = query.value?.copy(ordering = value)
        }

    /** The collection's items under their header, for the query of the moment. */
    @OptIn(ExperimentalCoroutinesApi::class)
    val items: Flow<PagingData<ItemsPagingAdapter.ListItem>> = query.filterNotNull().flatMapLatest { query ->
        Pager(PagingConfig(pageSize = PAGE_SIZE, initialLoadSize = PAGE_SIZE)) { ItemsSource(query) }.flow
    }.cachedIn(viewModelScope)

    init {
        // With no id among the arguments, only setDeepLinkParameters can start the load.
        savedStateHandle.get<Long>(ItemDetailsFragment.ITEM_ID_EXTRA)?.let(::load)
    }

    fun setUiActions(uiActions: UiActions?) {
        this.uiActions = uiActions
    }

    /** A deep link may name the collection when the arguments don't. */
    fun setDeepLinkParameters(deepLinkParameters: DeepLinkHelper.DeepLinkParameters?) {
        this.deepLinkParameters = deepLinkParameters
        deepLinkParameters?.collectionId?.let(::load)
    }

    /** Shows the season [id] of the series. */
    fun setSelectedSeasonId(id: Long) {
        // An id that isn't a loaded season is ignored, as is any call made before the seasons
        // arrive or for a non-series.
        val season = seasons.firstOrNull { it.id == id } ?: return
        // The new Query restarts paging for that season, and the calls to action are then fetched
        // again for it.
        query.value = query.value?.copy(season = season)
        query.value?.let { loadCallToActions(it.collection, season) }
    }

    /** Runs a call to action (after the parental gate for those behind it). */
    fun navigateToTarget(callToAction: CallToAction) {
        when (callToAction) {
            is CallToAction.StartWatching -> uiActions?.onStartWatchingPressed(callToAction.itemContext)
            is CallToAction.SetReminder -> uiActions?.setReminder(callToAction.itemContext)
            is CallToAction.Unlock -> {
                // Consumes the gate request before routing, so the gate is not shown again for
                // this action.
                _shouldOpenParentalGate.value = false to callToAction
                val denied = AccessResult.AccessDenied.RequiresProduct(
                    callToAction.itemContext,
                    callToAction.itemContext.item.productIds.orEmpty()
                )
                // The denial names the collection's products, and the router turns it into a
                // target to navigate to. A failure is reported through onError.
                disposables += GateActionRouter(Screen.COLLECTION_DETAIL).getTargetFor(denied)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ uiActions?.navigateTo(it) }, { onError(it) })
            }
        }
    }

    /**
     * Button clicks come here. Unlock first asks the screen to open the parental gate, which later
     * calls navigateToTarget.
     */
    private fun onCallToAction(callToAction: CallToAction) {
        if (callToAction is CallToAction.Unlock) {
            _shouldOpenParentalGate.value = true to callToAction
        } else {
            navigateToTarget(callToAction)
        }
    }

    private fun load(id: Long) {
        if (loadStarted) return
        loadStarted = true
        _isLoadingContent.value = true
        // Fetches the collection, then its seasons (only for a series), and delivers both together
        // on the main thread. The context, Query and calls to action are set only after both
        // succeed.
        disposables += BrandInteractor.siteApiClient.collection(id).get()
            .flatMap { collection ->
                val seasons = if (collection.type == SERIES) {
                    // Seasons are the Collection entries among the series' first 100 items;
                    // anything else listed there is dropped.
                    fetchListedItems("/collections/$id/items?per_page=100").map { it.items.filterIsInstance<Collection>() }
                } else {
                    Single.just(emptyList())
                }
                seasons.map { collection to it }
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ (collection, seasons) ->
                this.seasons = seasons
                _itemContext.value = ItemContext(collection)
                // The first season is shown by default. For a non-series the season is null, so
                // the items come from the collection itself.
                query.value = Query(collection, seasons.firstOrNull(), currentOrdering)
                loadCallToActions(collection, seasons.firstOrNull())
                _isLoadingContent.value = false
            }, {
                _isLoadingContent.value = false
                onError(it)
            })
    }

    /**
     * Start watching: the video to resume (in a series, when it is in the season shown), else the
     * first of the list; a reminder for an upcoming live event of the list; unlocking, when the
     * customer lacks what unlocks the collection.
     */
    private fun loadCallToActions(collection: Collection, season: Collection?) {
        // Only the first page (PAGE_SIZE items) of the shown list is looked at for the start and
        // reminder actions.
        val listed = fetchListedItems("/collections/${(season ?: collection).id}/items?per_page=$PAGE_SIZE").map { it.items }
        val resume = if (VHXApplication.preferences.isLoggedIn) {
            // A failed resume lookup counts as no resume video, so it doesn't fail the other calls
            // to action.
            ContinueWatchingInteractor.getResumeVideoForCollection(collection.id, BrandInteractor.siteApiClient).map { listOf(it) }.onErrorReturnItem(emptyList())
        } else {
            Single.just(emptyList())
        }
        // Both lookups must succeed; if the listing fails, the calls to action keep their previous
        // value and the failure is only logged.
        disposables += Single.zip(listed, resume) { items, resumed ->
            val parent = parentOf(collection, season)
            // Locked only when the collection names at least one product, the site isn't free and
            // the user isn't a subscriber. For example, productIds null or empty means never
            // locked.
            val locked = !collection.productIds.isNullOrEmpty() && !Branded.isFree() && !UserController.isSubscriber()
            // In order: StartWatching, SetReminder, Unlock, each left out when absent. The resume
            // video counts only for a non-series, or when its id is on the season's first page;
            // otherwise the first listed OttVideo is used.
            listOfNotNull(
                (resumed.firstOrNull()?.takeIf { season == null || items.any { item -> item.id == it.id } } ?: items.filterIsInstance<OttVideo>().firstOrNull())
                    ?.let { CallToAction.StartWatching(ItemContext(it, parent)) },
                items.filterIsInstance<LiveEvent>().firstOrNull { it.isUpcoming }
                    ?.let { CallToAction.SetReminder(ItemContext(it, parent)) },
                CallToAction.Unlock(ItemContext(collection)).takeIf { locked }
            )
        }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ callToActions.value = it }, { debugLog("Calls to action could not be loaded", it) })
    }

    /**
     * The button's id and title follow the action's kind, and a click goes through onCallToAction,
     * so Unlock reaches the gate.
     */
    private fun buttonState(callToAction: CallToAction) = CallToActionButton.State(
        id = when (callToAction) {
            is CallToAction.StartWatching -> R.id.collection_cta_start_watching
            is CallToAction.SetReminder -> R.id.collection_cta_set_reminder
            is CallToAction.Unlock -> R.id.collection_cta_unlock
        },
        title = VHXApplication.getString(
            when (callToAction) {
                is CallToAction.StartWatching -> R.string.collection_cta_start_watching
                is CallToAction.SetReminder -> R.string.collection_cta_set_reminder
                is CallToAction.Unlock -> R.string.collection_cta_unlock
            }
        ),
        onClick = { onCallToAction(callToAction) }
    )

    private fun onError(error: Throwable) {
        // UiActions takes an Exception, so any other Throwable is wrapped first.
        uiActions?.showErrorMessage(error as? Exception ?: RuntimeException(error))
    }

    override fun onCleared() {
        // Cancels any pending collection, call-to-action and gate-routing requests when the model
        // is cleared.
        disposables.clear()
    }

    /** Pages of the collection's (or the season's) items, the header first. */
    private class ItemsSource(private val query: Query) : PagingSource<Int, ItemsPagingAdapter.ListItem>() {

        override suspend fun load(params: LoadParams<Int>): LoadResult<Int, ItemsPagingAdapter.ListItem> {
            // A null key is the first load, which starts at page 1.
            val page = params.key ?: 1
            val list = query.season ?: query.collection
            return try {
                val listed = fetchListedItems("/collections/${list.id}/items?sort=${query.ordering.query}&page=$page&per_page=$PAGE_SIZE").await()
                val items = listed.items.mapIndexed { index, item ->
                    val parent = parentOf(query.collection, query.season).apply {
                        // The index counts across pages. For example, page 3, index 4 with
                        // PAGE_SIZE 20 gives 44.
                        itemIndex = (page - 1) * PAGE_SIZE + index
                        itemsTotal = listed.total
                    }
                    ItemsPagingAdapter.ListItem.Item(ItemContext(item, parent))
                }
                // The header goes only before page 1. nextKey, for a total of 45: page 2 gives 40
                // < 45, so page 3 follows; page 3 gives 60 ≥ 45, so paging ends.
                LoadResult.Page(
                    data = if (page == 1) listOf(header()) + items else items,
                    prevKey = null,
                    nextKey = if (page * PAGE_SIZE < listed.total) page + 1 else null
                )
            } catch (e: Exception) {
                // Any failure becomes a paging error rather than being thrown, so the list can
                // show it and retry.
                LoadResult.Error(e)
            }
        }

        /** The season picker for a series, else the sort order. */
        private fun header(): ItemsPagingAdapter.ListItem.Header = query.season?.let { season ->
            ItemsPagingAdapter.ListItem.Header(
                ItemsListHeader.SelectionListHeader(ItemContext(query.collection, parentOf(query.collection, season))),
                season.title
            )
        } ?: ItemsPagingAdapter.ListItem.Header(
            ItemsListHeader.SortListHeader,
            VHXApplication.getString(R.string.collection_sort_header, VHXApplication.getString(query.ordering.label))
        )

        /**
         * With no refresh key, a refresh always starts again from page 1.
         */
        override fun getRefreshKey(state: PagingState<Int, ItemsPagingAdapter.ListItem>): Int? = null
    }

    companion object {
        private const val PAGE_SIZE = 20
        private const val CATEGORY = "category"
        private const val SERIES = "series"

        /** The parent of the collection's items: the season of the series, or the collection. */
        private fun parentOf(collection: Collection, season: Collection?): ContextParent = season?.let {
            // Items of a season get the season as parent, nested in the series. Items of any other
            // collection use a category parent.
            ContextParent.Collection.Season(it.id, it.title, ContextParent.Collection.Series(collection.id, collection.title))
        } ?: ContextParent.Collection.Category(collection.id, collection.title)
    }
}
