package tv.vhx.api.models

import com.google.gson.annotations.SerializedName

/**
 * Where a page stands in a paged answer: its number, and the next page's (null on the last page).
 */
data class Pagination(
    @SerializedName("page") val page: Int = 1,
    @SerializedName("next_page") val nextPage: Int? = null,
)
