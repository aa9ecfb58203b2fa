/*
 * Gson-mapped reply carrying a page of search filter options and its pagination details.
 */
package tv.vhx.search.models

import com.google.gson.annotations.SerializedName
import tv.vhx.api.models.Pagination

data class SearchFilterOptionsResponse(
    @SerializedName("options")
    val options: List<SearchFilterOption>,
    @SerializedName("pagination")
    val pagination: Pagination,
)
