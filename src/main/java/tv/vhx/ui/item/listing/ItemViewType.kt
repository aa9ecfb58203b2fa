package tv.vhx.ui.item.listing

import tv.vhx.api.models.collection.ThumbnailType

/**
 * How the items of a list are drawn: rows (thumbnail beside the text) or grid cells shaped by the
 * collection's [thumbnailType].
 */
sealed class ItemViewType {
    abstract val thumbnailType: ThumbnailType

    /** [showProgress]: the row shows the watch progress bar; [isInHorizontalSearch]: the row sits in a landscape side list. */
    data class Row(
        override val thumbnailType: ThumbnailType = ThumbnailType.DEFAULT,
        val isInHorizontalSearch: Boolean = false,
        val showProgress: Boolean = true
    ) : ItemViewType()

    data class Cell(override val thumbnailType: ThumbnailType) : ItemViewType()
}
