/*
 * Turns a category row's entries into cells. The view type picks one of three holder classes, and
 * each bind casts the holder back and fills it from the matching BrowseRowItem variant, using the
 * overlay supplied for that position. Placeholder and missing entries are cleared, and see-more
 * entries bind nothing. Every bound cell gets a click listener that reports the entry's
 * ItemContext to onItemSelected.
 */
package tv.vhx.browse

import android.view.LayoutInflater
import android.view.ViewGroup

import com.valrebex.player.ott.models.Item

import tv.vhx.api.models.collection.Overlay
import tv.vhx.collection.viewholders.ClearableItemViewHolder
import tv.vhx.databinding.BrowseExtraFileItemBinding
import tv.vhx.databinding.BrowseItemBinding
import tv.vhx.databinding.SeeMoreCellBinding
import tv.vhx.ui.item.ItemContext

class CategoryRowItemsAdapter(
    categoryItemViewType: Int,
    val onItemSelected: (ItemContext<Item>) -> Unit,
    val provideOverlayForPosition: (Int) -> Overlay.Asset?
) : AbstractCategoryRowAdapter.RowItemsAdapter(categoryItemViewType) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ClearableItemViewHolder {
        val layoutInflater: LayoutInflater = LayoutInflater.from(parent.context)

        val viewHolder: ClearableItemViewHolder
        // The extra-file flag is tested before see-more, so a type with both flags builds an
        // extra-file holder. The full view type is passed on as the holder's layout modifiers.
        if (AbstractCategoryRowAdapter.has(viewType, AbstractCategoryRowAdapter.ITEM_TYPE_EXTRA)) {
            val binding: BrowseExtraFileItemBinding = BrowseExtraFileItemBinding.inflate(layoutInflater, parent, false)
            viewHolder = CategoryRowExtraFileViewHolder(binding, viewType)
        } else if (AbstractCategoryRowAdapter.has(viewType, AbstractCategoryRowAdapter.ITEM_TYPE_SEE_MORE)) {
            val binding: SeeMoreCellBinding = SeeMoreCellBinding.inflate(layoutInflater, parent, false)
            viewHolder = CategoryRowSeeMoreViewHolder(binding, viewType)
        } else {
            val binding: BrowseItemBinding = BrowseItemBinding.inflate(layoutInflater, parent, false)
            viewHolder = CategoryRowItemViewHolder(binding, viewType)
        }

        return viewHolder
    }

    override fun onBindViewHolder(holder: ClearableItemViewHolder, position: Int) {
        val item = getItem(position)

        when (item) {
            is BrowseRowItem.ExtraRowItem -> {
                // The safe cast skips binding when the holder's class does not match the entry,
                // and the holder keeps whatever it showed before.
                val extraItemViewHolder = holder as? CategoryRowExtraFileViewHolder
                extraItemViewHolder?.bind(item.fileContext, provideOverlayForPosition(position))
            }
            is BrowseRowItem.RowItem -> {
                val itemViewHolder = holder as? CategoryRowItemViewHolder
                itemViewHolder?.bind(item.itemContext, provideOverlayForPosition(position))
            }
            // Placeholders and null entries reset the cell with clear so it shows no stale
            // content.
            BrowseRowItem.Placeholder -> holder.clear()
            is BrowseRowItem.SeeMoreRowItem -> {
                // Nothing to bind
            }
            null -> holder.clear()
        }

        // The listener is set on every bind so it captures this position's entry rather than one
        // from an earlier use of the recycled holder.
        holder.itemView.setOnClickListener {
            // See-more cells report their collection wrapped in a new ItemContext. Placeholders
            // and null entries produce no callback.
            val itemContext = when (item) {
                is BrowseRowItem.RowItem -> item.itemContext
                is BrowseRowItem.SeeMoreRowItem -> ItemContext(item.collection as Item)
                is BrowseRowItem.ExtraRowItem -> item.fileContext
                BrowseRowItem.Placeholder, null -> null
            }

            if (itemContext != null) {
                onItemSelected(itemContext)
            }
        }
    }
}
