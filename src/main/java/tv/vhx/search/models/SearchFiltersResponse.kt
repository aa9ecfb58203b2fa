/*
 * Gson-mapped reply whose "search_filters" JSON array fills the filters list.
 */
package tv.vhx.search.models

import com.google.gson.annotations.SerializedName

data class SearchFiltersResponse(
    @SerializedName("search_filters")
    val filters: List<SearchFilter>,
)
