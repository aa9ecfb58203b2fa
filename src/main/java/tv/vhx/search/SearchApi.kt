package tv.vhx.search

import io.reactivex.Single
import java.net.URLEncoder
import tv.vhx.Preferences
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.search.models.SearchFilter
import tv.vhx.search.models.SearchFilterOption
import tv.vhx.search.models.SearchFilterOptionsResponse
import tv.vhx.search.models.SearchFiltersResponse
import tv.vhx.ui.item.listing.ListedItems
import tv.vhx.ui.item.listing.fetchListedItems

/**
 * The site's search on the OTT API: its videos (live events among them) or its collections that
 * match a query and the chosen filter options, and the filters the site offers.
 */
class SearchApi {

    /**
     * [limit] results from [offset] on, with the total that match. Within a filter any chosen
     * option matches; every filter with a choice must match.
     */
    fun search(
        isSearchingVideos: Boolean,
        query: String,
        filters: Map<SearchFilter, Set<SearchFilterOption>>,
        offset: Int,
        limit: Int
    ): Single<ListedItems> {
        val filterParams = filters.filterValues { it.isNotEmpty() }.entries.joinToString("") { (filter, options) ->
            "&filter_${filter.id}=" + options.joinToString(",") { it.id.toString() }
        }
        val type = if (isSearchingVideos) "video" else "collection"
        return fetchListedItems("/search?type=$type&query=${encode(query)}&offset=$offset&limit=$limit$filterParams")
    }

    fun filters(): Single<SearchFiltersResponse> =
        VimeoOTTApiClient.get("/search/filters", SearchFiltersResponse::class.java)

    /** The [page]th page of [filter]'s options. */
    fun filterOptions(filter: SearchFilter, page: Int): Single<SearchFilterOptionsResponse> =
        VimeoOTTApiClient.get("/search/filters/${filter.id}/options?page=$page", SearchFilterOptionsResponse::class.java)

    private fun encode(value: String): String = URLEncoder.encode(value, "UTF-8")
}

/** The brand's site search. */
val VimeoOTTApiClient.SiteApiClient.searchApi: SearchApi
    get() = SearchApi()

/**
 * Whether the brand's site offers search filters, as the server says now; false when it can't be
 * asked. It waits for the answer, so callers run it off the main thread.
 */
fun Preferences.hasSearchFilters(): Boolean = try {
    BrandInteractor.siteApiClient.searchApi.filters().blockingGet().filters.isNotEmpty()
} catch (e: Exception) {
    false
}
