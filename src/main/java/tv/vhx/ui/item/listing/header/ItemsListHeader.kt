package tv.vhx.ui.item.listing.header

import tv.vhx.ui.item.ItemContext

/**
 * The header above a list of items: the season picker of a series, or the sort order.
 */
sealed class ItemsListHeader {

    /** [itemContext]: the series as item, the season shown as its parent. */
    data class SelectionListHeader(val itemContext: ItemContext<*>) : ItemsListHeader()

    data object SortListHeader : ItemsListHeader()
}
