package tv.vhx.api.models.collection

import com.google.gson.annotations.SerializedName
import com.valrebex.player.ott.models.Item

/**
 * A collection as the OTT API sends it: a category, series, season, movie or playlist.
 */
data class Collection(
    @SerializedName("id") override val id: Long = 0,
    @SerializedName("title") override val title: String? = null,
    @SerializedName("thumbnail_type") val thumbnailType: ThumbnailType? = null,
    @SerializedName("thumbnail_size") val thumbnailSize: String? = null,
    @SerializedName("featured_category_thumbnail_layout") val featuredCategoryThumbnailLayout: String? = null,
    @SerializedName("overlay_configuration") val overlayConfiguration: Overlay.Configuration? = null,
    /** category, series, season, movie or playlist. */
    @SerializedName("type") val type: String? = null
) : Item

val Collection.isFeaturedCategoryCardStyle: Boolean
    get() = this.featuredCategoryThumbnailLayout == "card_style"

val Collection.isSmallThumbSize: Boolean
    get() = this.thumbnailSize == "small"

val Collection.overlayAssets: List<Overlay.Asset>
    get() {
        // No overlay configuration or no asset list yields an empty list.
        val assets = this.overlayConfiguration?.overlayAssets ?: return listOf()
        // Aspect ratio label matching the collection's thumbnail type
        val thumbnailLabel = when (this.thumbnailType) {
            ThumbnailType.SQUARE -> "1_1"
            ThumbnailType.VERTICAL -> "2_3"
            ThumbnailType.VERTICAL_FEATURED -> "2_3_featured"
            else -> "16_9"
        }
        // Only assets whose aspect_ratio equals the label are kept; a null aspect ratio never
        // matches.
        return assets.filter { it.aspectRatio == thumbnailLabel }
    }
