package tv.vhx.api.models.subscription

import com.google.gson.annotations.SerializedName
import tv.vhx.api.models.Customer

/** A customer the server found (e.g. for a restored purchase) with the token that signs them in. */
data class CustomerWithOAuth(
    @SerializedName("customer") val customer: Customer,
    @SerializedName("access_token") val accessToken: String
)
