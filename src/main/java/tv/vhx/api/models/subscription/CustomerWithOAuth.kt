package tv.vhx.api.models.subscription

import com.google.gson.annotations.SerializedName

/** A customer as the API sends it. */
data class Customer(
    @SerializedName("id") val id: Long,
    @SerializedName("name") val name: String? = null,
    @SerializedName("email") val email: String? = null,
    @SerializedName("subscription") val subscription: UserSubscriptionInfo? = null
)

/** A customer the server found (e.g. for a restored purchase) with the token that signs them in. */
data class CustomerWithOAuth(
    @SerializedName("customer") val customer: Customer,
    @SerializedName("access_token") val accessToken: String
)
