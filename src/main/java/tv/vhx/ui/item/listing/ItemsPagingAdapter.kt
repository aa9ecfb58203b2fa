package tv.vhx.ui.item.listing

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.paging.PagingDataAdapter
import androidx.recyclerview.widget.DiffUtil
import tv.vhx.R
import tv.vhx.ui.item.ItemContext
import tv.vhx.ui.item.listing.header.ItemsListHeader

/**
 * The paged items of a collection, product or playlist, under their header (season picker or sort
 * order), drawn as rows or grid cells ([setViewType]). Taps go to [listener].
 * [isParent]: the list holds the items of the parent the screen shows (a playlist beside a video).
 */
class ItemsPagingAdapter(
    val isParent: Boolean = false,
    private val listener: (ItemsListAction) -> Unit = {},
    private var itemViewType: ItemViewType = ItemViewType.Row()
) : PagingDataAdapter<ItemsPagingAdapter.ListItem, ListItemViewHolder>(ListItemDiff) {

    constructor(onActionListener: (ItemsListAction) -> Unit) : this(listener = onActionListener)

    sealed class ListItem {
        /** The header row, showing [title] (the season shown, or the sort order). */
        data class Header(val header: ItemsListHeader, val title: String?) : ListItem()
        data class Item(val itemContext: ItemContext<*>) : ListItem()
    }

    fun setViewType(itemViewType: ItemViewType) {
        if (this.itemViewType == itemViewType) return
        this.itemViewType = itemViewType
        notifyItemRangeChanged(0, itemCount)
    }

    override fun getItemViewType(position: Int): Int = when (peek(position)) {
        is ListItem.Header -> HEADER
        else -> if (itemViewType is ItemViewType.Cell) CELL else ROW
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ListItemViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            HEADER -> ListItemViewHolder.Header(inflater.inflate(R.layout.list_header_row, parent, false), listener)
            CELL -> ListItemViewHolder.Cell(inflater.inflate(R.layout.list_item_cell, parent, false), listener)
            else -> ListItemViewHolder.Item(inflater.inflate(R.layout.collection_item_layout, parent, false), listener)
        }
    }

    override fun onBindViewHolder(holder: ListItemViewHolder, position: Int) {
        val listItem = getItem(position) ?: return
        when (holder) {
            is ListItemViewHolder.Header -> holder.bind(listItem as ListItem.Header)
            is ListItemViewHolder.Item -> holder.bind((listItem as ListItem.Item).itemContext, itemViewType)
            is ListItemViewHolder.Cell -> holder.bind((listItem as ListItem.Item).itemContext, itemViewType.thumbnailType)
        }
    }

    private object ListItemDiff : DiffUtil.ItemCallback<ListItem>() {
        override fun areItemsTheSame(oldItem: ListItem, newItem: ListItem): Boolean = when {
            oldItem is ListItem.Item && newItem is ListItem.Item ->
                oldItem.itemContext.item.javaClass == newItem.itemContext.item.javaClass && oldItem.itemContext.item.id == newItem.itemContext.item.id
            // Another header (another season or order) is a new row, inserted at the top.
            else -> oldItem == newItem
        }

        override fun areContentsTheSame(oldItem: ListItem, newItem: ListItem) = oldItem == newItem
    }

    private companion object {
        const val HEADER = 0
        const val ROW = 1
        const val CELL = 2
    }
}
