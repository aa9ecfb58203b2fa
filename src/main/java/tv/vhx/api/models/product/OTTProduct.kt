package tv.vhx.api.models.product

import com.google.gson.annotations.SerializedName
import com.valrebex.player.ott.models.Item

/**
 * A product as the OTT API sends it: a subscription plan or an item sold on its own.
 */
data class OTTProduct(
    @SerializedName("id") override val id: Long = 0,
    @SerializedName("title") override val title: String? = null,
    @SerializedName("type") val productType: ProductType? = null,
    @SerializedName("trailer_video_id") val trailerVideoId: Long? = null
) : Item
