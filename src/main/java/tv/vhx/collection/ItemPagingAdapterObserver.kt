package tv.vhx.collection

import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.RecyclerView
import tv.vhx.ui.item.listing.ItemsPagingAdapter
import tv.vhx.ui.item.listing.ListItemViewHolder
import kotlin.ranges.coerceAtMost

/**
 * Observes paging inserts so the separately laid-out header row is bound as soon as a header item
 * arrives.
 */
class ItemPagingAdapterObserver(
    private val fragment: ItemDetailsFragment,
) : RecyclerView.AdapterDataObserver() {

    override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
        // Immediately update list header when first page is loaded
        // Only a ConcatAdapter that contains an ItemsPagingAdapter is handled; any other
        // adapter makes this a no-op.
        val adapter = (fragment.binding.itemContentView.recyclerView.adapter as? ConcatAdapter)
            ?.run { adapters.filterIsInstance<ItemsPagingAdapter>().firstOrNull() } ?: return

        // Only react to items inserted at the top of the list
        if (positionStart == 0 && itemCount > 0) {
            val items = adapter.snapshot()

            // Loop through paging data until we get to the header
            for (index in 0 until itemCount.coerceAtMost(items.size)) {
                val item = items[index]
                if (item is ItemsPagingAdapter.ListItem.Header) {
                    // Manually bind header view
                    val holder =
                        ListItemViewHolder.Header(fragment.binding.listHeaderRow.root, fragment.itemsListActionHandler)
                    holder.bind(item)
                    // Only the first header found is bound.
                    return
                }
            }
        }
    }
}
