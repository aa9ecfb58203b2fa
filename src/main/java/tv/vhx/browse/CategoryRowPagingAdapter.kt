/*
 * Shows a paged list of category rows, each held by a holder with its own nested list of items.
 * Holders are created per view type, which comes from the row's category. All holders share one
 * recycled view pool, lifecycle scope and selection callback. Each row's view hierarchy state is
 * saved when its holder detaches and restored on attach, bind and content-change binds. The state
 * is keyed by category id, so it follows the category to whatever position it is paged into.
 */
package tv.vhx.browse

import android.os.Parcelable
import android.util.LongSparseArray
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.paging.PagingDataAdapter
import androidx.recyclerview.widget.RecyclerView
import com.valrebex.player.ott.models.Item
import tv.vhx.api.models.collection.Collection
import tv.vhx.databinding.BrowseRowBinding
import tv.vhx.ui.item.ItemContext

/**
 * RecyclerView Adapter for showing a paged list of category rows for the browse page.
 */
class CategoryRowPagingAdapter(
    val lifecycleScope: LifecycleCoroutineScope,
    val recycledViewPool: RecyclerView.RecycledViewPool,
    val onItemSelected: (ItemContext<Item>) -> Unit
) : PagingDataAdapter<BrowseRow.CategoryRow, CategoryRowAdapter.ViewHolder>(BrowseRow.CategoryRow.ItemCallback) {

    /**
     * Map of category item view states persisted as their item view holders get detached.
     */
    private val categoryItemViewStates = LongSparseArray<SparseArray<Parcelable>>()

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): CategoryRowAdapter.ViewHolder {
        return CategoryRowAdapter.ViewHolder(
            rowBinding = BrowseRowBinding.inflate(LayoutInflater.from(parent.context), parent, false),
            categoryItemViewType = viewType,
            sharedViewPool = recycledViewPool,
            lifecycleScope = lifecycleScope,
            onItemSelected = onItemSelected,
        )
    }

    override fun onBindViewHolder(
        holder: CategoryRowAdapter.ViewHolder,
        position: Int
    ) {
        restoreState(holder)
        getItem(position)?.let { item ->
            holder.bind(item, lifecycleScope)
        }

        holder.rowBinding.rowTitle.setOnClickListener {
            // The position is read at click time rather than captured at bind, so a row that has
            // moved reports its current category.
            getItem(holder.bindingAdapterPosition)?.let {
                onItemSelected.invoke(ItemContext(item = it.category))
            }
        }
    }

    override fun getItemViewType(position: Int): Int {
        // Null items, such as placeholders not yet loaded, fall back to view type 0.
        return getItem(position)?.category?.let {
            AbstractCategoryRowAdapter.getItemViewType(collection = it)
        } ?: 0
    }

    override fun onBindViewHolder(
        holder: CategoryRowAdapter.ViewHolder,
        position: Int,
        payloads: MutableList<Any>
    ) {
        // A content_change payload only reloads the row's item source and reapplies saved state,
        // keeping the existing binding; any other or empty payload list does a full bind.
        if (payloads.contains("content_change")) {
            getItem(position)?.apply {
                this.itemsSource?.load()
            }
            restoreState(holder)
        } else {
            onBindViewHolder(holder, position)
        }
    }

    override fun onViewRecycled(holder: CategoryRowAdapter.ViewHolder) {
        holder.clear()
    }

    override fun onViewAttachedToWindow(holder: CategoryRowAdapter.ViewHolder) {
        restoreState(holder)
    }

    override fun onViewDetachedFromWindow(holder: CategoryRowAdapter.ViewHolder) {
        saveState(holder)
    }

    /**
     * runCatching swallows any failure, so saving never interrupts detaching.
     */
    private fun saveState(viewHolder: RecyclerView.ViewHolder) = kotlin.runCatching {
        getItem(viewHolder.bindingAdapterPosition)?.apply {
            // Capacity is only a starting size: the row view's child count, or 3 if the view is
            // not a ViewGroup.
            val capacity = (viewHolder.itemView as? ViewGroup)?.childCount ?: 3

            // States are keyed by category id rather than by adapter position.
            val states = categoryItemViewStates.get(category.id, SparseArray<Parcelable>(capacity))

            // Writes into the stored array, so entries for views not saved this time keep their
            // earlier values.
            viewHolder.itemView.saveHierarchyState(states)
            categoryItemViewStates.put(category.id, states)
        }
    }

    private fun restoreState(viewHolder: RecyclerView.ViewHolder) = runCatching {
        getItem(viewHolder.bindingAdapterPosition)?.apply {
            categoryItemViewStates.get(category.id)?.let {
                viewHolder.itemView.restoreHierarchyState(it)
            }
        }
    }

}
