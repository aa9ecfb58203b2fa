/*
 * Drives a search screen that queries videos and collections through two paging sources and
 * narrows them with filter options the user picks. Each query or filter change is pushed into both
 * data source factories at once. Their last-source counts and refresh flags are merged into the
 * filter screen state, and the same refresh flag times a search analytics event. Screen state
 * lives in three MutableStateFlows: search mode (recent searches or results), filter badge state,
 * and filter screen state. Filter definitions load through an Rx single, and each filter's option
 * list is paged and cached per filter.
 */
package tv.vhx.search

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.PagingData
import androidx.paging.cachedIn
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.bigpicture.BigPictureEvent
import tv.vhx.api.analytics.bigpicture.VxQueryType
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.lists.Listable
import tv.vhx.search.filter.SearchFilterOptionsPagingSource
import tv.vhx.search.models.SearchFilter
import tv.vhx.search.models.SearchFilterOption

class SearchViewModel : ViewModel() {
    /**
     * Both factories always receive the same query and filters; the current query is read back
     * from the video factory alone.
     */
    private val videoDataSourceFactory = SearchDataSource.Factory(isSearchingVideos = true)
    private val collectionDataSourceFactory = SearchDataSource.Factory(isSearchingVideos = false)
    /**
     * Set when a query or filter change starts a load and reset to null once its analytics event
     * is sent or the query goes blank; null means no timing is pending.
     */
    private var startedLoadingTime: Long? = null
    private val itemsPagingConfig = PagingConfig(pageSize = 50, enablePlaceholders = false)

    /**
     * Sums both sources, e.g. 12 videos plus 3 collections gives 15; repeated equal sums are not
     * re-emitted.
     */
    private val searchResultsCount: Flow<Int> = combine(
        videoDataSourceFactory.lastSourceCount,
        collectionDataSourceFactory.lastSourceCount
    ) { videoCount, collectionCount -> videoCount + collectionCount }.distinctUntilChanged()

    /**
     * Stays true while either source refreshes, so it only falls to false after both have
     * finished.
     */
    private val isRefreshingContent: Flow<Boolean> = combine(
        videoDataSourceFactory.lastSourceIsRefreshing,
        collectionDataSourceFactory.lastSourceIsRefreshing
    ) { isVideoRefreshing, isCollectionRefreshing -> isVideoRefreshing || isCollectionRefreshing }.distinctUntilChanged()

    /**
     * Holds a posted write of the filter screen state; the next update cancels it so an older
     * queued state cannot land after a newer one.
     */
    private var filtersLoadStateUpdateJob: Job? = null
    private val filterOptionsPagingConfig = PagingConfig(pageSize = 0, prefetchDistance = 20, enablePlaceholders = false)
    /**
     * One cached paging flow per filter, reused when a filter's options are reopened, until
     * clearFilterOptionsPagingDataMap empties it.
     */
    private val filterOptionsPagingDataMap = HashMap<SearchFilter, Flow<PagingData<SearchFilterOption>>>()
    private val _filterScreenState = MutableStateFlow(FiltersScreenState())
    /**
     * The stored resultsCount and isLoadingItems are always replaced here by the live values, so
     * collectors never see what was written to those fields directly.
     */
    val filterScreenState: Flow<FiltersScreenState> = combine(
        _filterScreenState,
        searchResultsCount,
        isRefreshingContent
    ) { state, count, isLoading ->
        state.copy(resultsCount = count, isLoadingItems = isLoading)
    }.distinctUntilChanged()

    private val _filtersState = MutableStateFlow(SearchFiltersState())
    val searchFiltersState = _filtersState

    private val _searchScreenState = MutableStateFlow<SearchState>(SearchState.Empty())
    val searchScreenState: Flow<SearchState> = _searchScreenState

    /**
     * cachedIn keeps loaded pages in viewModelScope so later collectors share them; the factory is
     * asked for a new source whenever the pager needs one.
     */
    val videoPagingData: Flow<PagingData<Listable.Item>> = Pager(itemsPagingConfig) { videoDataSourceFactory.create() }.flow.cachedIn(viewModelScope)
    val collectionPagingData: Flow<PagingData<Listable.Item>> = Pager(itemsPagingConfig) { collectionDataSourceFactory.create() }.flow.cachedIn(viewModelScope)

    init {
        viewModelScope.launch(Dispatchers.IO) {
            // Recent searches and preferences are read on the IO dispatcher.
            _searchScreenState.update { SearchState.Empty(RecentSearch.getRecentSearches()) }
            _filtersState.update { it.copy(hasFilters = VHXApplication.preferences.hasSearchFilters()) }
        }

        // Reports the search timing once both sources have finished refreshing
        viewModelScope.launch(Dispatchers.IO) {
            // collectLatest drops handling of an older flag as soon as a newer one arrives.
            isRefreshingContent.collectLatest { isRefreshing ->
                val loadStartAt = startedLoadingTime ?: return@collectLatest
                // Only the settled state reports, e.g. a load started at 1000 ms that settles at
                // 1450 ms reports 450 ms.
                if (!isRefreshing) {
                    val videosCount = videoDataSourceFactory.lastSourceCount()
                    val collectionsCount = collectionDataSourceFactory.lastSourceCount()
                    val searchEvent = BigPictureEvent.Search(
                        timeSpentMillis = System.currentTimeMillis() - loadStartAt,
                        vxQueryType = VxQueryType.UserInput,
                        resultCount = videosCount + collectionsCount,
                        queryString = videoDataSourceFactory.getQuery()
                    )

                    AnalyticsClient.sendEvent(searchEvent)

                    // Cleared so a later idle emission does not report the same load twice.
                    startedLoadingTime = null
                }
            }
        }
    }

    override fun onCleared() {
        // The Rx subscription is not tied to viewModelScope, so it is disposed here by hand.
        loadFiltersDisposable?.dispose()
        super.onCleared()
    }

    /**
     * The block receives the current value. When isLoadingFilters flips, the write is posted
     * through a coroutine instead of applied at once; any other change is written immediately.
     */
    private fun updateFilterScreenState(block: (FiltersScreenState) -> FiltersScreenState) {
        filtersLoadStateUpdateJob?.cancel()

        val currentState = _filterScreenState.value
        val newState = block(_filterScreenState.value)

        if (currentState.isLoadingFilters != newState.isLoadingFilters) {
            filtersLoadStateUpdateJob = viewModelScope.launch {
                _filterScreenState.value = newState
            }
        } else {
            _filterScreenState.value = newState
        }
    }

    private fun updateDataSourcesSearchFilters(searchFilters: Map<SearchFilter, Set<SearchFilterOption>>) {
        // Timing starts before the factories update so it covers the whole refresh.
        startedLoadingTime = System.currentTimeMillis()
        videoDataSourceFactory.updateSearchFilters(searchFilters)
        collectionDataSourceFactory.updateSearchFilters(searchFilters)
    }

    private fun updateDataSourcesQuery(query: String, forceInvalidate: Boolean) {
        // A blank query drops pending timing, so emptying the sources reports no search event.
        startedLoadingTime = if (query.isBlank()) null else System.currentTimeMillis()
        // Must run before updateQuery, since it compares against the video factory's previous
        // query; unchanged or blank queries send no searchPerformed call.
        if (query.isNotBlank() && query != videoDataSourceFactory.getQuery()) {
            AnalyticsClient.searchPerformed(query)
        }

        videoDataSourceFactory.updateQuery(query, forceInvalidate)
        collectionDataSourceFactory.updateQuery(query, forceInvalidate)
    }

    fun checkIfHasFilters() {
        viewModelScope.launch(Dispatchers.IO) {
            _filtersState.update { it.copy(hasFilters = VHXApplication.preferences.hasSearchFilters()) }
        }
    }

    fun search(query: String, forceInvalidate: Boolean) {
        updateDataSourcesQuery(query, forceInvalidate)
        viewModelScope.launch(Dispatchers.IO) { RecentSearch.addRecentSearch(query) }
        _searchScreenState.update { SearchState.Results }
    }

    fun cancelSearch() {
        // clearFilters starts a timer, but the blank query below resets it to null, so cancelling
        // reports no search event.
        clearFilters()
        updateDataSourcesQuery(query = "", forceInvalidate = false)
        _searchScreenState.update { SearchState.Empty(RecentSearch.getRecentSearches()) }
    }

    fun clearFilters() {
        updateDataSourcesSearchFilters(emptyMap())
        updateFilterScreenState { it.copy(selectedFilters = emptyMap()) }
        _filtersState.update { it.copy(selectedFiltersCount = 0) }

        // With a query still active, the unfiltered results stay on screen instead of recent
        // searches.
        if (videoDataSourceFactory.getQuery().isBlank()) {
            _searchScreenState.update { SearchState.Empty(RecentSearch.getRecentSearches()) }
        }
    }

    fun deleteRecentSearch(query: String) {
        viewModelScope.launch(Dispatchers.IO) {
            RecentSearch.clearRecentSearch(query)
            _searchScreenState.update { SearchState.Empty(RecentSearch.getRecentSearches()) }
        }
    }

    fun getFilterOptionsPagingDataFlow(filter: SearchFilter): Flow<PagingData<SearchFilterOption>> {
        // Returns the cached flow if present; otherwise builds a pager, caches its flow in
        // viewModelScope and stores it for this filter.
        return filterOptionsPagingDataMap[filter] ?: Pager(filterOptionsPagingConfig) { SearchFilterOptionsPagingSource(filter) }
            .flow
            .cachedIn(viewModelScope)
            .also { filterOptionsPagingDataMap[filter] = it }
    }

    fun clearFilterOptionsPagingDataMap() {
        filterOptionsPagingDataMap.clear()
    }

    fun getSelectedFiltersOptions(filter: SearchFilter): Set<SearchFilterOption> {
        return _filterScreenState.value.selectedFilters[filter] ?: setOf()
    }

    fun onFilterOptionClicked(filter: SearchFilter, filterOption: SearchFilterOption) {
        // Toggles the option: with {A, B}, clicking B leaves {A}; with {A}, clicking A leaves an
        // empty set.
        val currentFilterOptionSet = _filterScreenState.value.selectedFilters[filter] ?: setOf()
        val newSelectedFiltersOptions = if (currentFilterOptionSet.contains(filterOption)) {
            if (currentFilterOptionSet.size == 1) setOf() else currentFilterOptionSet - filterOption
        } else {
            currentFilterOptionSet + filterOption
        }

        // Copies every existing selection, then replaces this filter's entry, so an emptied filter
        // stays as a key with an empty set.
        val newSelectedFilters = buildMap<SearchFilter, Set<SearchFilterOption>>(currentFilterOptionSet.size) {
            putAll(_filterScreenState.value.selectedFilters)
            put(filter, newSelectedFiltersOptions)
        }

        // Counts options across all filters, e.g. genre {A, B} and year {C} give 3.
        var selectedOptionsCount = 0
        for (options in newSelectedFilters.values) {
            selectedOptionsCount += options.size
        }

        // With nothing selected anywhere, clearFilters resets the sources with an empty map rather
        // than a map of empty sets.
        if (selectedOptionsCount > 0) {
            updateDataSourcesSearchFilters(newSelectedFilters)
            _filtersState.update { it.copy(selectedFiltersCount = selectedOptionsCount) }
            _searchScreenState.update { SearchState.Results }
            updateFilterScreenState { it.copy(selectedFilters = newSelectedFilters) }
        } else {
            clearFilters()
        }
    }

    private var loadFiltersDisposable: Disposable? = null
    fun loadFilters() {
        val api = BrandInteractor.getSiteApiClient().searchApi
        loadFiltersDisposable = api.filters()
            .doOnSubscribe {
                // Runs on subscription, before the request, wiping the previous list and error so
                // the screen shows a fresh loading state.
                updateFilterScreenState {
                    it.copy(isLoadingFilters = true, searchFilters = emptyList(), filtersLoadError = null)
                }
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = { error ->
                    updateFilterScreenState { it.copy(isLoadingFilters = false, filtersLoadError = error) }
                },
                onSuccess = { response ->
                    updateFilterScreenState {
                        it.copy(isLoadingFilters = false, searchFilters = response.filters, filtersLoadError = null)
                    }
                }
            )
    }

    /**
     * resultsCount is -1 by default until the combined flow supplies the live count.
     */
    data class FiltersScreenState(
        val isLoadingFilters: Boolean = false,
        val isLoadingItems: Boolean = false,
        val searchFilters: List<SearchFilter> = emptyList(),
        val selectedFilters: Map<SearchFilter, Set<SearchFilterOption>> = emptyMap(),
        val resultsCount: Int = -1,
        val filtersLoadError: Throwable? = null,
    )
}
