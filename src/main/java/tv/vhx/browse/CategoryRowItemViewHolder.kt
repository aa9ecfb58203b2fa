/*
 * Fills one cell of a category row with an item's title, thumbnail, optional overlay art, lock
 * badge and a subtitle, duration, live badge or progress bar that depend on the item's type. The
 * layout modifier bits are read twice: in init to scale the cell's fixed size and choose the image
 * ratio, and in bind, through itemViewType, to choose which thumbnail URL to load. bind fills the
 * shared fields first, then sends the item by its runtime type to one private bind method. Videos
 * with live info and live events both go through setupLiveInfo. Play-state subscriptions made for
 * a video stay in disposables until clear releases them and blanks the views that bind changed.
 */
package tv.vhx.browse

import android.text.format.DateUtils
import android.util.TypedValue
import android.view.View

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.valrebex.player.ott.models.Item
import com.valrebex.player.ott.models.video.OttVideo

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo

import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.collection.Overlay
import tv.vhx.api.models.collection.getFormattedSubtitle
import tv.vhx.api.models.item.getListThumbnailOrBlank
import tv.vhx.api.models.item.getSquareThumbnailOrBlank
import tv.vhx.api.models.item.getVerticalThumbnailOrBlank
import tv.vhx.api.models.item.isLocked
import tv.vhx.api.models.live.LiveEvent
import tv.vhx.api.models.live.LiveInfo
import tv.vhx.api.models.live.getLiveInfo
import tv.vhx.api.models.product.OTTProduct
import tv.vhx.api.models.video.Video
import tv.vhx.collection.viewholders.ClearableItemViewHolder
import tv.vhx.controllers.ItemActionsController
import tv.vhx.controllers.PlayStateController
import tv.vhx.databinding.BrowseItemBinding
import tv.vhx.interactors.locks.LocksInteractor
import tv.vhx.ui.item.ItemContext
import tv.vhx.ui.label.getFormattedCount
import tv.vhx.ui.live.toLiveBadgeViewState
import tv.vhx.util.Device
import tv.vhx.util.imaging.loadImage
import tv.vhx.util.ui.theme.ThemeManager

class CategoryRowItemViewHolder(
    val binding: BrowseItemBinding,
    layoutModifiers: Int
) : ClearableItemViewHolder(binding.root) {

    /**
     * Nullable because findViewById returns null when the inflated layout has no lock_overlay
     * view; clear and LocksInteractor.show both take it as nullable.
     */
    private val lock: View? = itemView.findViewById(R.id.lock_overlay)
    /**
     * When set, each bind path hides the title and subtitle with GONE instead of leaving them
     * empty.
     */
    private val shouldHideLabels: Boolean = AbstractCategoryRowAdapter.has(layoutModifiers, AbstractCategoryRowAdapter.MODIFIER_HIDE_TITLE)

    /**
     * Holds the play-state subscriptions from bindVideo. clear empties it without disposing the
     * container itself, so the same container accepts new subscriptions on the next bind.
     */
    private val disposables: CompositeDisposable = CompositeDisposable()

    init {
        binding.liveBadgeView.labelTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)

        if (AbstractCategoryRowAdapter.has(layoutModifiers, AbstractCategoryRowAdapter.MODIFIER_SIZE_SMALL)) {
            val layoutParams = itemView.layoutParams
            val ratio = AbstractCategoryRowAdapter.modifierSizeRatio(layoutModifiers)

            // Only fixed positive sizes are scaled. MATCH_PARENT and WRAP_CONTENT are negative
            // constants, so they pass through unchanged. With a width of 300 and a ratio of 0.5,
            // the cell becomes 150 wide, truncated by toInt.
            layoutParams.width = if (layoutParams.width > 0) {
                (layoutParams.width * ratio).toInt()
            } else {
                layoutParams.width
            }
            layoutParams.height = if (layoutParams.height > 0) {
                (layoutParams.height * ratio).toInt()
            } else {
                layoutParams.height
            }

            // Reassigning the params makes the view pick up the new size.
            itemView.layoutParams = layoutParams
        }

        // Vertical is checked before square, so a type with both bits gets 1, and a type with
        // neither bit gets null.
        val ratioModifier = when {
            AbstractCategoryRowAdapter.has(layoutModifiers, AbstractCategoryRowAdapter.MODIFIER_RATIO_VERTICAL) -> 1
            AbstractCategoryRowAdapter.has(layoutModifiers, AbstractCategoryRowAdapter.MODIFIER_RATIO_SQUARE) -> 2
            else -> null
        }
        CategoryRowAdapter.applyRatioModifier(binding.browseCellImage, binding.browseCellThumbnail, ratioModifier)
    }

    private fun bindCollection(collection: Collection) = with(binding) {
        browseCellDuration.visibility = View.INVISIBLE
        with(browseCellSubtitle) {
            text = collection.getFormattedSubtitle()
            // Because && binds tighter than ||, the subtitle is GONE when labels are hidden, or
            // when it is blank on a tablet. A blank subtitle on a phone stays VISIBLE and keeps
            // its space.
            visibility = if (text.isBlank() && Device.type == Device.Type.TABLET || shouldHideLabels) View.GONE else View.VISIBLE
        }
    }

    private fun bindProduct(product: OTTProduct) = with(binding) {
        browseCellDuration.visibility = View.INVISIBLE
        with(browseCellSubtitle) {
            text = product.getFormattedCount()
            visibility = if (text.isBlank() && Device.type == Device.Type.TABLET || shouldHideLabels) View.GONE else View.VISIBLE
        }
    }

    private fun bindVideo(video: Video, isContinueWatching: Boolean) = with(binding) {
        with(browseCellSubtitle) {
            // Only continue-watching cells show the parent name. Elsewhere the subtitle text is
            // null but the view stays visible unless labels are hidden.
            text = if (isContinueWatching) video.parentName else null
            visibility = if (shouldHideLabels) View.GONE else View.VISIBLE
        }

        (video as OttVideo).getLiveInfo()?.let { liveInfo ->
            setupLiveInfo(liveInfo)
        } ?: run {
            // With no live info, the badge left from an earlier live binding is hidden and the
            // elapsed-time duration is shown; for example, 125 seconds formats as 02:05.
            liveBadgeView.visibility = View.GONE

            with(browseCellDuration) {
                text = DateUtils.formatElapsedTime(video.duration.seconds)
                visibility = View.VISIBLE
            }

            // The returned subscription is kept until clear, which stops the progress view from
            // tracking this video id.
            PlayStateController.syncWithPlayStateFor(browseCellContinueProgress, video.id)
                .addTo(disposables)
        }
    }

    private fun bindLiveEvent(liveEvent: LiveEvent) = with(binding) {
        with(browseCellSubtitle) {
            text = liveEvent.description
            visibility = if (shouldHideLabels) View.GONE else View.VISIBLE
        }

        liveEvent.getLiveInfo()?.let { liveInfo ->
            setupLiveInfo(liveInfo)
        }
    }

    /**
     * Live cells show the badge in place of the duration and progress bar. INVISIBLE keeps the
     * space of those two views in the layout.
     */
    private fun setupLiveInfo(liveInfo: LiveInfo) = with(binding) {
        liveBadgeView.visibility = View.VISIBLE
        liveBadgeView.state = liveInfo.toLiveBadgeViewState(false)

        browseCellDuration.visibility = View.INVISIBLE
        browseCellContinueProgress.visibility = View.INVISIBLE
    }

    fun bind(itemContext: ItemContext<Item>?, overlay: Overlay.Asset?) {
        // A missing context turns the cell into an empty placeholder through clear.
        val item = itemContext?.item ?: run {
            clear()
            return
        }

        // The lock badge shows only for a locked item that has no medium overlay thumbnail; an
        // overlay with a medium thumbnail suppresses it.
        LocksInteractor.show(lock, itemContext.isLocked() && overlay?.thumbnails?.medium == null)

        with(binding.browseCellTitle) {
            visibility = if (shouldHideLabels) View.GONE else View.VISIBLE
            text = item.title
        }

        // In CategoryRowItemsAdapter, the view type is also what the holder received as
        // layoutModifiers, so these bits match the ones init read.
        val imageUrl = when {
            AbstractCategoryRowAdapter.has(itemViewType, AbstractCategoryRowAdapter.MODIFIER_RATIO_SQUARE) -> item.getSquareThumbnailOrBlank()
            AbstractCategoryRowAdapter.has(itemViewType, AbstractCategoryRowAdapter.MODIFIER_RATIO_VERTICAL) -> item.getVerticalThumbnailOrBlank()
            else -> item.getListThumbnailOrBlank()
        }

        // Loading through the application context ties the request to the app rather than to the
        // view's activity. The themed placeholder shows until the image arrives.
        Glide.with(itemView.context.applicationContext)
            .load(imageUrl)
            .placeholder(ThemeManager.getPlaceholderDrawable(VHXApplication.context))
            .transition(DrawableTransitionOptions.withCrossFade(crossFadeFactory))
            .into(binding.browseCellThumbnail)

        // The overlay is hidden first so a recycled cell does not keep an earlier overlay. It
        // becomes visible again whenever an overlay asset is given, even one without a medium URL.
        binding.browseCellThumbnailOverlay.visibility = View.GONE

        if (overlay != null) {
            overlay.thumbnails?.medium?.let { overlayUrl ->
                Glide.with(itemView.context.applicationContext)
                    .load(overlayUrl)
                    .transition(DrawableTransitionOptions.withCrossFade(crossFadeFactory))
                    .into(binding.browseCellThumbnailOverlay)
            }

            binding.browseCellThumbnailOverlay.visibility = View.VISIBLE
        }

        // The item is handled by its runtime type; an item of any other type gets only the shared
        // fields set above.
        if (item is Collection) {
            bindCollection(item)
        } else if (item is OTTProduct) {
            bindProduct(item)
        } else if (item is Video) {
            // A parent id of -1 marks the continue watching row
            bindVideo(item, isContinueWatching = itemContext.parent?.id == ItemActionsController.CONTINUE_WATCHING_ID)
        } else if (item is LiveEvent) {
            bindLiveEvent(item)
        }
    }

    /**
     * Returns the cell to a blank state, both for recycling and for a missing item. The subtitle,
     * duration and progress views become INVISIBLE, so they keep their space in the layout.
     */
    override fun clear() = with(binding) {
        browseCellThumbnail.loadImage("")
        browseCellThumbnailOverlay.loadImage("")
        browseCellThumbnailOverlay.visibility = View.GONE
        browseCellTitle.text = ""

        lock?.visibility = View.GONE

        browseCellSubtitle.visibility = View.INVISIBLE

        liveBadgeView.visibility = View.GONE

        browseCellDuration.visibility = View.INVISIBLE
        browseCellContinueProgress.visibility = View.INVISIBLE

        // Disposes the play-state subscriptions so a recycled cell stops updating progress for the
        // old video.
        disposables.clear()
    }
}
