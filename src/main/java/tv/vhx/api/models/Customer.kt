package tv.vhx.api.models

import com.google.gson.annotations.SerializedName
import tv.vhx.api.models.subscription.UserSubscriptionInfo

/**
 * A customer as the OTT API sends them: the signed-in customer, or another as a comment's author.
 */
data class Customer(
    @SerializedName("id") val id: String? = null,
    @SerializedName("email") val email: String? = null,
    @SerializedName("name") val name: String? = null,
    @SerializedName("uri") val uri: String = "",
    @SerializedName("subscription") val subscription: UserSubscriptionInfo? = null
)
