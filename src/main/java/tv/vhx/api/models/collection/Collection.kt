package tv.vhx.api.models.collection

import com.google.gson.annotations.SerializedName
import com.valrebex.player.ott.models.Item
import com.valrebex.player.ott.models.video.metadata.SearchableMetadata
import tv.vhx.api.models.item.ItemThumbnails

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
    @SerializedName("type") val type: String? = null,
    @SerializedName("description") val description: String? = null,
    @SerializedName("trailer_id") val trailerId: Long? = null,
    /** The products (subscription or purchase) that unlock the collection's videos. */
    @SerializedName("product_ids") val productIds: List<Long>? = null,
    @SerializedName("thumbnails") val thumbnails: ItemThumbnails? = null,
    @SerializedName("metadata") val metadata: List<SearchableMetadata>? = null,
    @SerializedName("is_featured") val isFeatured: Boolean = false,
    @SerializedName("hide_item_title") val hideItemTitle: Boolean = false,
    /** How many entries (videos, or seasons of a series) the collection holds. */
    @SerializedName("items_count") val itemsCount: Int? = null,
    /** The preview videos a featured card plays muted: 2:3 for takeover cards, 16:14 otherwise. */
    @SerializedName("featured_preview_2by3_video_id") val featuredPreview2by3VideoId: Long? = null,
    @SerializedName("featured_preview_16by14_video_id") val featuredPreview16by14VideoId: Long? = null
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
