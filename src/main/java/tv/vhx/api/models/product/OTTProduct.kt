package tv.vhx.api.models.product

import com.google.gson.annotations.SerializedName
import com.valrebex.player.ott.models.Item
import tv.vhx.api.models.item.ItemThumbnails

/**
 * A product as the OTT API sends it: a subscription plan or an item sold on its own.
 */
data class OTTProduct(
    @SerializedName("id") override val id: Long = 0,
    @SerializedName("title") override val title: String? = null,
    @SerializedName("type") val productType: ProductType? = null,
    @SerializedName("trailer_video_id") val trailerVideoId: Long? = null,
    @SerializedName("description") val description: String? = null,
    /** How many titles the product unlocks. */
    @SerializedName("items_count") val itemsCount: Int? = null,
    @SerializedName("thumbnails") val thumbnails: ItemThumbnails? = null,
    @SerializedName("price") val price: Double? = null,
    /** The price's ISO 4217 currency code. */
    @SerializedName("currency") val currency: String? = null
) : Item
