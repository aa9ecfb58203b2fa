package tv.vhx.search.models

import com.google.gson.annotations.SerializedName

/**
 * A way the site lets search results be narrowed (e.g. a category), whose options are paged apart.
 */
data class SearchFilter(
    @SerializedName("id") val id: Long,
    @SerializedName("title") val title: String,
)
