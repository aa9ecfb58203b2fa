package tv.vhx.browse

import androidx.recyclerview.widget.DiffUtil
import com.valrebex.player.ott.models.Item
import tv.vhx.api.models.ExtraFile
import tv.vhx.api.models.collection.Collection
import tv.vhx.ui.item.ItemContext

/**
 * A cell of a browse row: an item, an extra file, the "see more" cell that opens the whole
 * category, or a placeholder while the row loads.
 */
sealed class BrowseRowItem {
    object Placeholder : BrowseRowItem()

    data class RowItem(val itemContext: ItemContext<Item>) : BrowseRowItem()

    data class ExtraRowItem(val fileContext: ItemContext<ExtraFile>) : BrowseRowItem()

    data class SeeMoreRowItem(val collection: Collection) : BrowseRowItem()

    object ItemCallback : DiffUtil.ItemCallback<BrowseRowItem>() {
        override fun areItemsTheSame(oldItem: BrowseRowItem, newItem: BrowseRowItem): Boolean = when (oldItem) {
            is RowItem -> newItem is RowItem && oldItem.itemContext.item.javaClass == newItem.itemContext.item.javaClass &&
                oldItem.itemContext.item.id == newItem.itemContext.item.id
            is ExtraRowItem -> newItem is ExtraRowItem && oldItem.fileContext.item.id == newItem.fileContext.item.id
            is SeeMoreRowItem -> newItem is SeeMoreRowItem && oldItem.collection.id == newItem.collection.id
            Placeholder -> false
        }

        override fun areContentsTheSame(oldItem: BrowseRowItem, newItem: BrowseRowItem) = oldItem == newItem
    }
}
