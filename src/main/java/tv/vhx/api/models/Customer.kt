package tv.vhx.api.models

import com.google.gson.annotations.SerializedName

/**
 * A customer as the OTT API shows them to others (e.g. as a comment's author).
 */
data class Customer(
    @SerializedName("id") val id: String? = null,
    @SerializedName("email") val email: String? = null,
    @SerializedName("name") val name: String? = null,
    @SerializedName("uri") val uri: String = ""
)
