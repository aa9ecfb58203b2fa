package tv.vhx.browse

import androidx.recyclerview.widget.RecyclerView
import tv.vhx.extension.findCompletelyVisiblePositions
import tv.vhx.extension.findVisiblePositions

/**
 * Starts the trailer only on the fully visible item whose center is horizontally closest to the
 * list's center. Nothing starts if no item is fully visible.
 */
internal fun FeaturedCategoryRowAdapter.ViewHolder.requestPlayTrailer() {
    val centralHolder = rowBinding.featuredRowList
        .findCompletelyVisiblePositions()
        .mapNotNull {
            // Positions without an attached holder give null and are dropped.
            rowBinding.featuredRowList.findViewHolderForAdapterPosition(it)
        }
        .minByOrNull {
            HolderAreaVisibilityScrollListener.CentralHolderSelector(rowBinding.featuredRowList, it)
        }
    (centralHolder as? FeaturedCategoryRowItemViewHolder)?.requestPlayTrailer()
}

/**
 * Pauses every item with any visible part, including partly visible ones, so no trailer keeps
 * playing near the edges.
 */
internal fun FeaturedCategoryRowAdapter.ViewHolder.requestPauseTrailer() {
    val holdersToPause = rowBinding.featuredRowList
        .findVisiblePositions()
        .mapNotNull {
            rowBinding.featuredRowList.findViewHolderForAdapterPosition(it)
        }
    holdersToPause.forEach {
        ((it as? FeaturedCategoryRowItemViewHolder)?.requestPauseTrailer())
    }
}
