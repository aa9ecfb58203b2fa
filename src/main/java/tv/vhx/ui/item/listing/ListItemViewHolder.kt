package tv.vhx.ui.item.listing

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import tv.vhx.R
import tv.vhx.api.models.collection.ThumbnailType
import tv.vhx.api.models.item.getListThumbnailOrBlank
import tv.vhx.collection.viewholders.VHXListItemHolder
import tv.vhx.ui.item.ItemContext
import tv.vhx.util.imaging.ImageHelper

/**
 * The holders of an item list: its header, its rows and its grid cells.
 */
sealed class ListItemViewHolder(view: View) : androidx.recyclerview.widget.RecyclerView.ViewHolder(view) {

    /** The header (list_header_row): a tap asks for the season picker or the sort dialog. */
    class Header(view: View, private val onAction: (ItemsListAction) -> Unit) : ListItemViewHolder(view) {
        private val title: TextView = view.findViewById(R.id.list_header_title)

        fun bind(header: ItemsPagingAdapter.ListItem.Header) {
            title.text = header.title
            itemView.setOnClickListener { onAction(ItemsListAction.HeaderAction(header.header)) }
        }
    }

    /** A row (collection_item_layout): a tap selects the item, the "…" button opens its options. */
    class Item(view: View, private val onAction: (ItemsListAction) -> Unit) : ListItemViewHolder(view) {
        private val row = VHXListItemHolder(view)

        fun bind(itemContext: ItemContext<*>) {
            row.bind(itemContext) { onAction(ItemsListAction.ListItemAction(it)) }
            ImageHelper.load(itemView.findViewById(R.id.item_thumb), itemContext.item.getListThumbnailOrBlank())
        }
    }

    /** A grid cell (list_item_cell) shaped by the thumbnail type; a tap selects the item. */
    class Cell(view: View, private val onAction: (ItemsListAction) -> Unit) : ListItemViewHolder(view) {
        private val thumb: ImageView = view.findViewById(R.id.item_cell_thumb)
        private val title: TextView = view.findViewById(R.id.item_cell_title)

        fun bind(itemContext: ItemContext<*>, thumbnailType: ThumbnailType) {
            title.text = itemContext.item.title
            thumb.post {
                val ratio = when (thumbnailType) {
                    ThumbnailType.SQUARE -> 1f
                    ThumbnailType.VERTICAL, ThumbnailType.VERTICAL_FEATURED -> 3f / 2f
                    ThumbnailType.DEFAULT -> 9f / 16f
                }
                thumb.layoutParams = thumb.layoutParams.apply { height = (thumb.width * ratio).toInt() }
            }
            ImageHelper.load(thumb, itemContext.item.getListThumbnailOrBlank())
            itemView.setOnClickListener {
                onAction(ItemsListAction.ListItemAction(VHXListItemHolder.ListItemAction.Selected(itemContext)))
            }
        }
    }
}
