/*
 * Base adapter for browse category rows, where each row's view holder streams its row's item list
 * into a nested items adapter. View types are bit masks built from the category's featured, title,
 * size and thumbnail ratio flags. The nested adapter adds an item kind bit to these, so both
 * levels share one encoding. Recycling a holder cancels its collecting coroutine and fills an
 * empty nested list with placeholders.
 */
package tv.vhx.browse

import android.view.View
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.recyclerview.widget.ListAdapter
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.collection.ThumbnailType
import tv.vhx.api.models.collection.isFeaturedCategoryCardStyle
import tv.vhx.api.models.collection.isSmallThumbSize
import tv.vhx.collection.viewholders.ClearableItemViewHolder

abstract class AbstractCategoryRowAdapter<VH: ClearableItemViewHolder> : ListAdapter<BrowseRow.CategoryRow, VH>(BrowseRow.CategoryRow.ItemCallback) {

    companion object {
        const val INITIAL_PRE_FETCH_PHONE = 3
        const val INITIAL_PRE_FETCH_TABLET = 4

        // Layout modifier bits
        const val MODIFIER_RATIO_VERTICAL = 0x1
        const val MODIFIER_RATIO_SQUARE = 0x2
        const val MODIFIER_SIZE_SMALL = 0x100
        const val MODIFIER_STYLE_FEATURED = 0x10000
        const val MODIFIER_STYLE_FEATURED_CARD = 0x20000
        const val MODIFIER_HIDE_TITLE = 0x40000

        // Item type bits
        const val ITEM_TYPE_ORIENTATION_VERTICAL = 1.shl(31)
        /**
         * Item kind bits start at bit 24, above every modifier bit, so adding them to a modifier
         * value loses nothing; the vertical orientation bit is the sign bit.
         */
        const val ITEM_TYPE_DEFAULT = 1.shl(24)
        const val ITEM_TYPE_EXTRA = 1.shl(25)
        const val ITEM_TYPE_SEE_MORE = 1.shl(26)

        /**
         * One list of ten placeholder entries, shared by every row whose nested list is empty.
         */
        private val placeholders: List<BrowseRowItem.Placeholder> = buildList {
            repeat(10) { add(BrowseRowItem.Placeholder) }
        }

        fun getPlaceholders() = placeholders

        /**
         * Example: a featured collection with small vertical thumbnails gives 0x10000 | 0x100 |
         * 0x1 = 0x10101, while a default or null thumbnail type adds no ratio bit.
         */
        fun getItemViewType(collection: Collection): Int {
            var result = 0
            if (collection.isFeatured) {
                result = result.or(MODIFIER_STYLE_FEATURED)
            }
            if (collection.isFeaturedCategoryCardStyle) {
                result = result.or(MODIFIER_STYLE_FEATURED_CARD)
            }
            if (collection.hideItemTitle) {
                result = result.or(MODIFIER_HIDE_TITLE)
            }
            if (collection.isSmallThumbSize) {
                result = result.or(MODIFIER_SIZE_SMALL)
            }
            when (collection.thumbnailType) {
                ThumbnailType.VERTICAL, ThumbnailType.VERTICAL_FEATURED -> {
                    result = result.or(MODIFIER_RATIO_VERTICAL)
                }
                ThumbnailType.SQUARE -> {
                    result = result.or(MODIFIER_RATIO_SQUARE)
                }
                ThumbnailType.DEFAULT, null -> {}
            }

            return result
        }

        fun Int.has(mask: Int) = and(mask) != 0

        /**
         * The distinct JVM name keeps this from clashing with the extension above, which compiles
         * to the same (Int, Int) signature.
         */
        @JvmName("hasOf")
        fun has(value: Int, mask: Int) = value.has(mask)

        /**
         * Only small sizes shrink: for example, 0x101 (small vertical) gives 0.50, 0x100 (small
         * default) gives 0.65, and no small bit gives 1.00.
         */
        fun modifierSizeRatio(layoutModifiers: Int) = if (layoutModifiers.has(MODIFIER_SIZE_SMALL)) (if (layoutModifiers.has(MODIFIER_RATIO_VERTICAL) || layoutModifiers.has(MODIFIER_RATIO_SQUARE)) 0.50f else 0.65f) else 1.00f
    }

    abstract class RowItemsAdapter(
        val categoryItemViewType: Int
    ) : ListAdapter<BrowseRowItem, ClearableItemViewHolder>(BrowseRowItem.ItemCallback) {

        override fun onViewRecycled(holder: ClearableItemViewHolder) {
            holder.clear()
        }

        /**
         * Placeholders share the default bit with regular items, so they get the same layout as
         * real items.
         */
        override fun getItemViewType(position: Int): Int {
            return categoryItemViewType.or(
                when (getItem(position)) {
                    is BrowseRowItem.ExtraRowItem -> ITEM_TYPE_EXTRA
                    is BrowseRowItem.SeeMoreRowItem -> ITEM_TYPE_SEE_MORE
                    is BrowseRowItem.RowItem, BrowseRowItem.Placeholder -> ITEM_TYPE_DEFAULT
                }
            )
        }
    }

    abstract class ViewHolder(itemView: View): ClearableItemViewHolder(itemView) {
        protected abstract fun getRowItemsAdapter(): RowItemsAdapter

        /**
         * At most one collector runs per holder, because both bind and clear cancel the previous
         * job.
         */
        private var job: Job? = null

        open fun bind(row: BrowseRow.CategoryRow, lifecycleScope: LifecycleCoroutineScope) {
            job?.cancel()

            job = lifecycleScope.launch {
                row.itemsSource.flow.collect(getRowItemsAdapter()::submitList)
            }
        }

        override fun clear() {
            job?.cancel()

            // A recycled holder that already shows items keeps them until it is bound again.
            if (getRowItemsAdapter().itemCount == 0) {
                getRowItemsAdapter().submitList(placeholders)
            }
        }
    }

    /**
     * A "content_change" payload reloads the row's items source instead of rebinding the whole view.
     */
    override fun onBindViewHolder(holder: VH, position: Int, payloads: MutableList<Any>) {
        // Any other payload, or none at all, falls back to a full bind.
        if (payloads.contains("content_change")) {
            getItem(position)?.itemsSource?.load()
        } else {
            onBindViewHolder(holder, position)
        }
    }

    override fun onViewRecycled(holder: VH) {
        holder.clear()
    }

    override fun getItemViewType(position: Int): Int {
        // Rows without a category map to type 0, which has no modifier bits.
        return getItem(position)?.category?.let { getItemViewType(it) } ?: 0
    }
}
