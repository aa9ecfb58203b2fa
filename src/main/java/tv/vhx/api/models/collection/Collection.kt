package tv.vhx.api.models.collection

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
