package tv.vhx.search.models

import com.google.gson.annotations.SerializedName

/**
 * One choice of a [SearchFilter]; results match any chosen option of a filter.
 */
data class SearchFilterOption(
    @SerializedName("id") val id: Long,
    @SerializedName("title") val title: String,
)
