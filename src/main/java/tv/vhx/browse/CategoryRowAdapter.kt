/*
 * Binds browse category rows, where each row view holds a clickable title and a horizontal item
 * list whose adapter is built once per view holder and rebound for each row. Every row's inner
 * list draws from one shared view pool. Item view holders also use the companion ratio helper to
 * shape their cards. The holder stores a row's overlay assets, and the item adapter reads them
 * lazily by index, so bind must set them and clear must drop them.
 */
package tv.vhx.browse

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.valrebex.player.ott.models.Item
import tv.vhx.R
import tv.vhx.api.models.collection.Overlay
import tv.vhx.api.models.collection.getOverlayAssets
import tv.vhx.databinding.BrowseRowBinding
import tv.vhx.extension.setPadding
import tv.vhx.ui.item.ItemContext
import tv.vhx.util.Device

open class CategoryRowAdapter(
        private val lifecycleScope: LifecycleCoroutineScope,
        private val recycledViewPool: RecyclerView.RecycledViewPool = RecyclerView.RecycledViewPool(),
        private val onItemSelected: (ItemContext<Item>) -> Unit
) : AbstractCategoryRowAdapter<CategoryRowAdapter.ViewHolder>() {

    companion object {
        /**
         * Apply size ratio to the provided view and root ConstraintLayout
         * (modifier 1: vertical 2:3, modifier 2: square)
         */
        fun applyRatioModifier(root: ConstraintLayout, targetView: View, modifier: Int?) {
            // The ratio is width over height, so modifier 1 gives 2/3 (taller than wide) and 2
            // gives 1; any other value, including null, leaves the layout untouched.
            val ratio = when (modifier) {
                1 -> (2.0f / 3.0f)
                2 -> (1.0f / 1.0f)
                else -> null
            }
            if (ratio != null) {
                val constraints = ConstraintSet().apply {
                    clone(root)
                    // The float is passed as text, so 2/3 becomes the string 0.6666667 in the
                    // target view's constraint.
                    setDimensionRatio(targetView.id, ratio.toString())
                }
                constraints.applyTo(root)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CategoryRowAdapter.ViewHolder =
            ViewHolder(
                    rowBinding = BrowseRowBinding.inflate(LayoutInflater.from(parent.context), parent, false),
                    categoryItemViewType = viewType,
                    sharedViewPool = recycledViewPool,
                    lifecycleScope = lifecycleScope,
                    onItemSelected = onItemSelected
            )

    override fun onBindViewHolder(holder: CategoryRowAdapter.ViewHolder, position: Int) {
        getItem(position)?.let { holder.bind(it, lifecycleScope) }
        holder.rowBinding.rowTitle.setOnClickListener {
            // The row is looked up from bindingAdapterPosition at click time rather than the bound
            // position, so a row that moved after binding still opens its current category.
            getItem(holder.bindingAdapterPosition)?.let { row -> onItemSelected(ItemContext<Item>(row.category)) }
        }
    }

    class ViewHolder(
            val rowBinding: BrowseRowBinding,
            categoryItemViewType: Int,
            sharedViewPool: RecyclerView.RecycledViewPool,
            val lifecycleScope: LifecycleCoroutineScope,
            val onItemSelected: (ItemContext<Item>) -> Unit
    ) : AbstractCategoryRowAdapter.ViewHolder(rowBinding.root) {

        private var overlayAssets: List<Overlay.Asset>? = null
        private val rowItemsAdapter: CategoryRowItemsAdapter =
            CategoryRowItemsAdapter(
                categoryItemViewType,
                onItemSelected,
                { index -> overlayAssets?.getOrNull(index) }
            )

        override fun getRowItemsAdapter(): CategoryRowItemsAdapter = rowItemsAdapter

        init {
            itemView.context.resources.apply {
                val padding = getDimensionPixelSize(if (Device.type == Device.Type.TABLET)
                    R.dimen.tablet_browse_padding else R.dimen.phone_browse_padding)
                rowBinding.rowTitle.setPadding(padding, null, padding, null)
                // Subtracts the item padding so that the list padding plus each item's own padding
                // equals the title padding: with 16 and 4 the list gets 12, and 12 + 4 lines the
                // items up with the title.
                val indentMarkerEnd = padding - getDimensionPixelSize(R.dimen.browse_item_padding)
                rowBinding.rowList.apply {
                    adapter = rowItemsAdapter
                    setHasFixedSize(true)
                    // Each row given the same pool reuses item views that have scrolled off in
                    // other rows.
                    setRecycledViewPool(sharedViewPool)
                    setPadding(indentMarkerEnd, null, indentMarkerEnd, null)
                    (layoutManager as LinearLayoutManager).let {
                        // Returns children to the shared pool when the list detaches, so other
                        // rows can reuse them.
                        it.setRecycleChildrenOnDetach(true)
                        val prefetchItemCount = when (Device.type) {
                            Device.Type.TABLET -> INITIAL_PRE_FETCH_TABLET
                            else -> INITIAL_PRE_FETCH_PHONE
                        }
                        it.setInitialPrefetchItemCount(prefetchItemCount)
                    }
                }
            }
        }

        override fun bind(categoryRow: BrowseRow.CategoryRow, lifecycleScope: LifecycleCoroutineScope) {
            // Assigned before super.bind so the overlay lookup already sees this category's assets
            // while the base class binds the items.
            overlayAssets = getOverlayAssets(categoryRow.category)
            super.bind(categoryRow, lifecycleScope)
            rowBinding.rowTitle.text = categoryRow.category.title
        }

        override fun clear() {
            super.clear()
            // Dropping the assets makes the overlay lookup return null until the next bind.
            overlayAssets = null
            rowBinding.rowTitle.text = null
        }

    }

}
