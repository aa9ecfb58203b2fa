package tv.vhx.api.models.subscription

import com.google.gson.annotations.SerializedName

/**
 * The signed-in customer's subscription, as the API sends it.
 */
data class UserSubscriptionInfo(
    @SerializedName("status") val status: String? = null,
    @SerializedName("subscription_source") val subscriptionSource: String? = null,
    /** The plan (a product) the subscription is to. */
    @SerializedName("product_id") val productId: Long? = null
) {
    val isActive: Boolean
        get() = status == STATUS_ENABLED

    companion object {
        const val STATUS_ENABLED = "enabled"
    }
}
