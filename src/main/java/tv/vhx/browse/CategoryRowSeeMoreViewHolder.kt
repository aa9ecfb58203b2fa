package tv.vhx.browse

import tv.vhx.R
import tv.vhx.collection.viewholders.ClearableItemViewHolder
import tv.vhx.databinding.SeeMoreCellBinding

/**
 * The "see more" cell at the end of a row: the same shape as the row's cards, with its label.
 */
class CategoryRowSeeMoreViewHolder(
    val binding: SeeMoreCellBinding,
    layoutModifiers: Int
) : ClearableItemViewHolder(binding.root) {

    init {
        binding.browseCellSubtitle.setText(R.string.browse_see_more)
        val ratioModifier = when {
            AbstractCategoryRowAdapter.has(layoutModifiers, AbstractCategoryRowAdapter.MODIFIER_RATIO_VERTICAL) -> 1
            AbstractCategoryRowAdapter.has(layoutModifiers, AbstractCategoryRowAdapter.MODIFIER_RATIO_SQUARE) -> 2
            else -> null
        }
        CategoryRowAdapter.applyRatioModifier(binding.browseCellImage, binding.browseCellThumbnail, ratioModifier)
    }

    /** The cell shows nothing of an item, so there is nothing to clear. */
    override fun clear() = Unit
}
