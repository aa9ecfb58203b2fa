package tv.vhx.api.models.product

import com.google.gson.annotations.SerializedName

/** What a product sells: access by subscription, or a title bought or rented on its own (TVOD). */
enum class ProductType {
    @SerializedName("subscription") SUBSCRIPTION,
    @SerializedName("tvod") TVOD
}

/** The product's kind; null for one this app doesn't know. */
val OTTProduct.type: ProductType?
    get() = productType
