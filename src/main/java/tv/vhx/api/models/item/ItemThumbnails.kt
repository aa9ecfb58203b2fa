package tv.vhx.api.models.item

import com.google.gson.annotations.SerializedName
import com.valrebex.player.ott.models.Item
import tv.vhx.api.models.ExtraFile
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.video.Video

/**
 * An item's images by shape, as the OTT API sends them; any of them may be missing.
 */
data class ItemThumbnails(
    @SerializedName("16_9") val list: String? = null,
    @SerializedName("1_1") val square: String? = null,
    @SerializedName("2_3") val vertical: String? = null,
    @SerializedName("2_3_featured") val featuredVertical: String? = null,
    @SerializedName("full_takeover") val fullTakeover: String? = null
)

private val Item.thumbnails: ItemThumbnails?
    get() = when (this) {
        is Video -> thumbnails
        is Collection -> thumbnails
        is ExtraFile -> thumbnails
        else -> null
    }

fun Item.getListThumbnailOrBlank(): String = thumbnails?.list.orEmpty()
