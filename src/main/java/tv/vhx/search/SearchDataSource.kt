package tv.vhx.search

import androidx.paging.PagingSource
import androidx.paging.PagingState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.rx2.await
import tv.vhx.VHXApplication
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.lists.Listable
import tv.vhx.search.models.SearchFilter
import tv.vhx.search.models.SearchFilterOption
import tv.vhx.ui.item.ItemContext

/**
 * Pages the videos or the collections that match [query] and [filters], keyed by offset. Without a
 * query and without filters there is nothing to look for, and it loads an empty list.
 */
class SearchDataSource private constructor(
    private val isSearchingVideos: Boolean,
    private val query: String,
    private val filters: Map<SearchFilter, Set<SearchFilterOption>>,
    private val onTotal: (Int) -> Unit,
    private val onRefreshing: (Boolean) -> Unit,
) : PagingSource<Int, Listable.Item>() {

    override fun getRefreshKey(state: PagingState<Int, Listable.Item>): Int? = null

    override suspend fun load(params: LoadParams<Int>): LoadResult<Int, Listable.Item> {
        val isRefresh = params is LoadParams.Refresh
        if (isRefresh) onRefreshing(true)
        try {
            if (query.isBlank() && filters.values.all { it.isEmpty() }) {
                if (isRefresh) onTotal(0)
                return LoadResult.Page(emptyList(), prevKey = null, nextKey = null)
            }
            val offset = params.key ?: 0
            val page = BrandInteractor.siteApiClient.searchApi
                .search(isSearchingVideos, query, filters, offset, params.loadSize)
                .await()
            if (isRefresh) onTotal(page.total)
            val end = offset + page.items.size
            return LoadResult.Page(
                data = page.items.map { Listable.Item(ItemContext(it)) },
                prevKey = null,
                nextKey = end.takeIf { page.items.isNotEmpty() && it < page.total }
            )
        } catch (e: Exception) {
            if (isRefresh) onTotal(0)
            return LoadResult.Error(e)
        } finally {
            if (isRefresh) onRefreshing(false)
        }
    }

    /**
     * Makes the sources of one results list, each for the query and filters of its time; a new
     * query or filter choice invalidates the last one, so the list pages again.
     */
    class Factory(private val isSearchingVideos: Boolean) {

        @Volatile private var query: String = ""
        @Volatile private var filters: Map<SearchFilter, Set<SearchFilterOption>> = emptyMap()
        @Volatile private var lastSource: SearchDataSource? = null
        private val count = MutableStateFlow(0)
        private val refreshing = MutableStateFlow(false)

        /** How many results the last source's search found. */
        val lastSourceCount: Flow<Int> = count

        fun lastSourceCount(): Int = count.value

        /** True while the last source loads its first page. */
        val lastSourceIsRefreshing: Flow<Boolean> = refreshing

        fun getQuery(): String = query

        fun create(): PagingSource<Int, Listable.Item> {
            lateinit var source: SearchDataSource
            // A source that was replaced reports nothing any more.
            source = SearchDataSource(
                isSearchingVideos, query, filters,
                onTotal = { if (source === lastSource) count.value = it },
                onRefreshing = { if (source === lastSource) refreshing.value = it }
            )
            lastSource = source
            return source
        }

        /** Searches [query] from now on; the same query pages again only when [forceInvalidate]. */
        fun updateQuery(query: String, forceInvalidate: Boolean) {
            val changed = query != this.query
            this.query = query
            if (changed || forceInvalidate) invalidate()
        }

        fun updateSearchFilters(filters: Map<SearchFilter, Set<SearchFilterOption>>) {
            val changed = filters != this.filters
            this.filters = filters
            if (changed) invalidate()
        }

        private fun invalidate() {
            // Marked at once, so that whoever waits for the new results sees them start loading; the
            // list re-pages after the caller's turn, so the lists it updates together are all marked
            // loading before either re-pages (an empty search ends its load at once).
            refreshing.value = true
            val source = lastSource
            VHXApplication.uiHandler.post { source?.invalidate() }
        }
    }
}
