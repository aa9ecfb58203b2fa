package tv.vhx.api.response

import com.google.gson.annotations.SerializedName

/**
 * An error answer of the OTT API: its message and, for a limit that was reached, the limit.
 */
data class ErrorResponse(
    @SerializedName("message") val message: String? = null,
    @SerializedName("details") val details: Details? = null
) {
    data class Details(@SerializedName("limit") val limit: Int? = null)
}
