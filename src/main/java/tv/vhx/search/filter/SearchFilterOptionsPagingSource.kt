package tv.vhx.search.filter

import androidx.paging.PagingSource
import androidx.paging.PagingState
import kotlinx.coroutines.rx2.await
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.search.models.SearchFilter
import tv.vhx.search.models.SearchFilterOption
import tv.vhx.search.searchApi

/**
 * Pages [filter]'s options as the server pages them (from page 1 on); the load size asked for is
 * not the server's to choose, so it is not passed on.
 */
class SearchFilterOptionsPagingSource(private val filter: SearchFilter) : PagingSource<Int, SearchFilterOption>() {

    override fun getRefreshKey(state: PagingState<Int, SearchFilterOption>): Int? = null

    override suspend fun load(params: LoadParams<Int>): LoadResult<Int, SearchFilterOption> = try {
        val page = params.key ?: 1
        val response = BrandInteractor.siteApiClient.searchApi.filterOptions(filter, page).await()
        LoadResult.Page(response.options, prevKey = null, nextKey = response.pagination.nextPage)
    } catch (e: Exception) {
        LoadResult.Error(e)
    }
}
