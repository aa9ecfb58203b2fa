/*
 * Holds one extra-file card in a category row: layout modifier flags resize and reshape the card
 * once at creation, and bind fills it for each file. Bind shows either a thumbnail chosen by ratio
 * flag or, when the file has no list thumbnail, its format as a text extension. It then sets an
 * optional overlay image, the lock badge, the title and the description. Clear blanks the text and
 * hides the images so a recycled card shows no stale content before its next bind.
 */
package tv.vhx.browse

import android.view.View
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import tv.vhx.api.models.ExtraFile
import tv.vhx.api.models.collection.Overlay
import tv.vhx.api.models.item.getListThumbnailOrBlank
import tv.vhx.api.models.item.getSquareThumbnailOrBlank
import tv.vhx.api.models.item.getVerticalThumbnailOrBlank
import tv.vhx.api.models.item.isLocked
import tv.vhx.collection.viewholders.ClearableItemViewHolder
import tv.vhx.databinding.BrowseExtraFileItemBinding
import tv.vhx.ui.item.ItemContext

class CategoryRowExtraFileViewHolder(
        val binding: BrowseExtraFileItemBinding,
        layoutModifiers: Int
) : ClearableItemViewHolder(binding.root) {

    init {
        // 256: size ratio modifier flag
        if (AbstractCategoryRowAdapter.has(layoutModifiers, AbstractCategoryRowAdapter.MODIFIER_SIZE_SMALL)) {
            AbstractCategoryRowAdapter.modifierSizeRatio(layoutModifiers).also { sizeRatio ->
                (binding.root.layoutParams).let { layoutParams ->
                    layoutParams.width = if (layoutParams.width > 0) (layoutParams.width * sizeRatio).toInt() else layoutParams.width
                    layoutParams.height = if (layoutParams.height > 0) (layoutParams.height * sizeRatio).toInt() else layoutParams.height
                    // Reassigning the params makes the view lay out again with the new size.
                    binding.root.layoutParams = layoutParams
                }
            }
        }
        // apply the ratio modifier, if any, to the item root and card (1: vertical, 2: square)
        val ratioModifier = when {
            // Vertical is checked first, so a value carrying both ratio flags gets the vertical
            // 2:3 shape.
            AbstractCategoryRowAdapter.has(layoutModifiers, AbstractCategoryRowAdapter.MODIFIER_RATIO_VERTICAL) -> 1
            AbstractCategoryRowAdapter.has(layoutModifiers, AbstractCategoryRowAdapter.MODIFIER_RATIO_SQUARE) -> 2
            else -> null
        }
        CategoryRowAdapter.applyRatioModifier(binding.root, binding.card, ratioModifier)
    }

    fun bind(itemContext: ItemContext<ExtraFile>, overlay: Overlay.Asset?) {
        val extraFile = itemContext.item
        // The list thumbnail decides which branch runs even for square or vertical cards; a file
        // with format pdf and no list thumbnail shows the text .pdf instead.
        if (getListThumbnailOrBlank(extraFile).isBlank()) {
            binding.extension.text = ".${extraFile.format}"
            binding.thumbnail.visibility = View.INVISIBLE
            binding.extension.visibility = View.VISIBLE
        } else {
            val imageUrl = when {
                // Flags here are read from itemViewType, with square checked before vertical.
                AbstractCategoryRowAdapter.has(itemViewType, AbstractCategoryRowAdapter.MODIFIER_RATIO_SQUARE) -> getSquareThumbnailOrBlank(extraFile)
                AbstractCategoryRowAdapter.has(itemViewType, AbstractCategoryRowAdapter.MODIFIER_RATIO_VERTICAL) -> getVerticalThumbnailOrBlank(extraFile)
                else -> getListThumbnailOrBlank(extraFile)
            }
            // Loading through the application context ties the request to the app rather than to
            // this view's screen, and the image cross-fades in as it arrives.
            Glide.with(itemView.context.applicationContext)
                .load(imageUrl)
                .transition(DrawableTransitionOptions.withCrossFade(crossFadeFactory))
                .into(binding.thumbnail)
            binding.thumbnail.visibility = View.VISIBLE
            binding.extension.visibility = View.INVISIBLE
        }

        overlay?.let {
            it.thumbnails.medium?.also { imageUrl ->
                Glide.with(itemView.context.applicationContext)
                    .load(imageUrl)
                    .transition(DrawableTransitionOptions.withCrossFade(crossFadeFactory))
                    .into(binding.thumbnailOverlay)
            }
            // Without an overlay the view keeps whatever visibility it had; clear hides it between
            // binds.
            binding.thumbnailOverlay.visibility = View.VISIBLE
        }

        // Set on every bind, so clear does not need to reset the lock badge.
        binding.lockOverlay.root.visibility = if (isLocked(itemContext)) View.VISIBLE else View.GONE

        binding.itemTitle.text = extraFile.title
        binding.itemSubtitle.text = extraFile.description

    }

    override fun clear() {
        binding.extension.text = ""
        binding.extension.visibility = View.INVISIBLE
        binding.thumbnail.visibility = View.INVISIBLE
        binding.thumbnailOverlay.visibility = View.INVISIBLE
        binding.itemTitle.text = ""
        binding.itemSubtitle.text = ""
    }

}
