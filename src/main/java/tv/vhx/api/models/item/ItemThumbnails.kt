package tv.vhx.api.models.item

import com.google.gson.annotations.SerializedName
import com.valrebex.player.ott.models.Item
import tv.vhx.api.models.ExtraFile
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.video.Video
import tv.vhx.api.models.live.LiveEvent
import tv.vhx.api.models.product.OTTProduct
import tv.vhx.controllers.ExtraFileController
import tv.vhx.controllers.access.AccessController
import tv.vhx.ui.item.ItemContext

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
        is OTTProduct -> thumbnails
        is LiveEvent -> thumbnails
        is ExtraFile -> thumbnails
        else -> null
    }

fun Item.getListThumbnailOrBlank(): String = thumbnails?.list.orEmpty()

fun Item.getSquareThumbnailOrBlank(): String = thumbnails?.square.orEmpty()

fun Item.getVerticalThumbnailOrBlank(): String = thumbnails?.vertical.orEmpty()

/** The tall featured image, else the plain vertical one. */
fun Item.getFeaturedVerticalThumbnailOrBlank(): String = (thumbnails?.featuredVertical ?: thumbnails?.vertical).orEmpty()

fun Item.getFullTakeoverThumbnail(): String? = thumbnails?.fullTakeover?.takeIf { it.isNotBlank() }

@JvmName("getListThumbnailOrBlankOf")
fun getListThumbnailOrBlank(item: Item): String = item.getListThumbnailOrBlank()

@JvmName("getSquareThumbnailOrBlankOf")
fun getSquareThumbnailOrBlank(item: Item): String = item.getSquareThumbnailOrBlank()

@JvmName("getVerticalThumbnailOrBlankOf")
fun getVerticalThumbnailOrBlank(item: Item): String = item.getVerticalThumbnailOrBlank()

/** The muted preview of a featured takeover card in 2:3; only collections carry one. */
fun Item.getFeaturedPreview2by3VideoId(): Long? = (this as? Collection)?.featuredPreview2by3VideoId

fun Item.getFeaturedPreview16by14VideoId(): Long? = (this as? Collection)?.featuredPreview16by14VideoId

/** The item's description without its HTML markup. */
fun Item.getDescriptionPlainText(): String? = when (this) {
    is OTTProduct -> description
    is Collection -> description
    is Video -> description
    is LiveEvent -> description
    is ExtraFile -> description
    else -> null
}?.replace(Regex("<[^>]*>"), "")?.trim()

/** A lock shows on what the customer may not watch: a video no subscription or purchase unlocks, or an extra file they may not open. */
fun ItemContext<*>.isLocked(): Boolean = when (val item = item) {
    is ExtraFile -> !ExtraFileController.canOpen(item)
    is Video -> !AccessController.canWatch(ItemContext(item, parent))
    else -> false
}

@JvmName("isLockedOf")
fun isLocked(itemContext: ItemContext<*>): Boolean = itemContext.isLocked()
