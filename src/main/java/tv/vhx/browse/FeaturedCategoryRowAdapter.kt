/*
 * Shows a browse row whose items sit in a horizontal list that snaps one page at a time and has a
 * dot page indicator. The outer adapter's view type is passed to each row as its layout modifiers.
 * Those modifiers pick the row's spacing and indicator style and become the base item view type of
 * the inner RowItemsAdapter. Inner item holders send taps, reminder requests and trailer requests
 * back through callbacks that look up the bound row item by position. Trailer playback follows
 * scrolling through one listener instance shared by every row, and also follows explicit play or
 * pause requests.
 */
package tv.vhx.browse

import android.content.res.Configuration
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import com.valrebex.player.ott.models.Item
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.product.OTTProduct
import tv.vhx.collection.viewholders.ClearableItemViewHolder
import tv.vhx.controllers.SetReminderController
import tv.vhx.databinding.BrowseFeaturedItemBinding
import tv.vhx.databinding.BrowseFeaturedRowBinding
import tv.vhx.extension.findCompletelyVisiblePositions
import tv.vhx.extension.findVisiblePositions
import tv.vhx.extension.getVisibleAreaPercentage
import tv.vhx.home.HomeActivity
import tv.vhx.navigation.NavigationOptions
import tv.vhx.ui.item.ContextParent
import tv.vhx.ui.item.ItemContext
import tv.vhx.util.Device
import tv.vhx.video.VideoDetailsFragment

class FeaturedCategoryRowAdapter(
    private val lifecycleScope: LifecycleCoroutineScope,
    private val onItemSelected: (ItemContext<Item>, Boolean) -> Unit,
    private val startTrailersAutomatically: Boolean = true
) : AbstractCategoryRowAdapter<FeaturedCategoryRowAdapter.ViewHolder>() {

    var configuration: Configuration? = null

    class ViewHolder(
        val rowBinding: BrowseFeaturedRowBinding,
        layoutModifiers: Int,
        val onItemSelected: (ItemContext<Item>, Boolean) -> Unit,
        startTrailersAutomatically: Boolean
    ) : AbstractCategoryRowAdapter.ViewHolder(rowBinding.root) {

        /**
         * Built once per row holder from the row's modifiers, so a recycled row holder keeps the
         * item view type it was created with.
         */
        private val rowItemsAdapter: RowItemsAdapter = RowItemsAdapter(layoutModifiers, onItemSelected, startTrailersAutomatically)

        override fun getRowItemsAdapter(): RowItemsAdapter = rowItemsAdapter

        /**
         * Read on every scroll check through the provider set below; a null preference counts as
         * auto-scroll disabled.
         */
        private var autoScrollEnabledPreference by AutoScrollEnabledPreference(VHXApplication.context)

        init {

            // 131072: layout modifier flag for the spaced, padded list style
            if (AbstractCategoryRowAdapter.has(layoutModifiers, MODIFIER_STYLE_FEATURED_CARD)) {
                with(itemView.resources) {
                    val decoration = SpacingItemDecorator(
                        horizontalSpacing = getDimensionPixelSize(R.dimen.browse_featured_category_horizontal_padding),
                        verticalSpacing = getDimensionPixelSize(R.dimen.browse_featured_category_vertical_padding),
                        itemSpacing = getDimensionPixelSize(R.dimen.browse_featured_category_item_spacing),
                    )

                    rowBinding.featuredRowList.addItemDecoration(decoration)

                    // Clones the row's current constraints so that only the indicator's top anchor
                    // and bottom margin change, placing the indicator under the list instead of
                    // where the layout puts it.
                    val set = ConstraintSet()
                    set.clone(rowBinding.root)
                    set.setMargin(rowBinding.pageIndicator.id, ConstraintSet.BOTTOM, 0)
                    set.connect(rowBinding.pageIndicator.id, ConstraintSet.TOP, rowBinding.featuredRowList.id, ConstraintSet.BOTTOM)
                    set.applyTo(rowBinding.root)
                }
            } else {
                // Without the card style the indicator gets a dark background with white dots.
                rowBinding.pageIndicator.setBackgroundResource(R.drawable.bg_dots_black_40)
                rowBinding.pageIndicator.setDotColor(VHXApplication.getColor(R.color.white_40))
                rowBinding.pageIndicator.setSelectedDotColor(VHXApplication.getColor(R.color.white))
            }

            rowBinding.featuredRowList.apply {
                adapter = rowItemsAdapter
                setHasFixedSize(true)
                val snapHelper = PagerSnapHelper()
                val manager = layoutManager as LinearLayoutManager
                // Runs when the list's bounds change. If the right edge grew, the last visible
                // item is re-snapped; if it shrank, the first visible item is. If the right edge
                // did not change, nothing is done.
                addOnLayoutChangeListener { _, _, _, right, _, _, _, oldRight, _ ->
                    val targetView = when {
                        right > oldRight -> manager.findLastVisibleItemPosition().takeIf { it != RecyclerView.NO_POSITION }?.let { manager.findViewByPosition(it) }
                        right < oldRight -> manager.findFirstVisibleItemPosition().takeIf { it != RecyclerView.NO_POSITION }?.let { manager.findViewByPosition(it) }
                        else -> null
                    }

                    targetView ?: return@addOnLayoutChangeListener

                    // At either end of the list the auto-scroll position is scrolled to directly,
                    // because snapping to an edge item could land on the wrong page. With no
                    // adapter, lastPosition is null and only position 0 is handled this way.
                    val position = AutoScrollableRecyclerView.currentPosition
                    val lastPosition = adapter?.itemCount?.minus(1)

                    if (position == 0 || (lastPosition != null && position == lastPosition)) {
                        smoothScrollToPosition(AutoScrollableRecyclerView.currentPosition)
                    } else {

                        // The snap helper can return null, for example when the view is already
                        // settled; the listener then stops. A zero distance on both axes also
                        // causes no scroll.
                        val snapDistance =
                            snapHelper.calculateDistanceToFinalSnap(manager, targetView) ?: return@addOnLayoutChangeListener
                        if (snapDistance[0] != 0 || snapDistance[1] != 0) {
                            smoothScrollBy(snapDistance[0], snapDistance[1])
                        }
                    }
                }

                setCanScrollProvider { autoScrollEnabledPreference ?: false }
                // Attached after the layout listener is registered; the same helper instance is
                // used by that listener to measure distances.
                snapHelper.attachToRecyclerView(this)
                rowBinding.pageIndicator.attachToRecyclerView(this)
                addOnScrollListener(ItemHolderAreaVisibilityScrollListener)
            }
        }

        /**
         * Among the fully visible items with a live holder, picks the one that ranks lowest by
         * CentralHolderSelector and starts its trailer. If none are fully visible, nothing plays.
         */
        internal fun requestPlayTrailer() {
            val centralHolder = rowBinding.featuredRowList
                .findCompletelyVisiblePositions()
                .mapNotNull {
                    rowBinding.featuredRowList.findViewHolderForAdapterPosition(it)
                }
                .minByOrNull {
                    HolderAreaVisibilityScrollListener.CentralHolderSelector(rowBinding.featuredRowList, it)
                }
            (centralHolder as? FeaturedCategoryRowItemViewHolder)?.requestPlayTrailer()
        }

        /**
         * Pauses every item that is even partly visible, unlike requestPlayTrailer, which only
         * considers fully visible items.
         */
        internal fun requestPauseTrailer() {
            val holdersToPause = rowBinding.featuredRowList
                .findVisiblePositions()
                .mapNotNull {
                    rowBinding.featuredRowList.findViewHolderForAdapterPosition(it)
                }
            holdersToPause.forEach {
                ((it as? FeaturedCategoryRowItemViewHolder)?.requestPauseTrailer())
            }
        }
    }

    companion object {

        // Pauses trailers of featured items scrolled away and plays those that are at least 90% visible
        private val ItemHolderAreaVisibilityScrollListener = HolderAreaVisibilityScrollListener(
            onLowVisibleArea = { (it as? FeaturedCategoryRowItemViewHolder)?.requestPauseTrailer() },
            onSettled = { (it as? FeaturedCategoryRowItemViewHolder)?.let { itemHolder ->
                if (itemHolder.itemView.getVisibleAreaPercentage() >= 90.0) {
                    itemHolder.requestPlayTrailer()
                }
            } }
        )

        /**
         * Sets targetView's aspect ratio inside root. A vertical modifier chooses 2:3 or 20:27
         * from the screen shape. For example, 1080x2340 gives about 0.46, which is below 0.47, so
         * the ratio string is "0.7407407". Any other modifier reapplies the ratio already in the
         * view's ConstraintLayout params.
         */
        fun applyFeaturedRatioModifier(root: ConstraintLayout, targetView: View, modifier: Int) {
            val metrics = targetView.context.resources.displayMetrics
            val screenRatio = (metrics.widthPixels / metrics.heightPixels.toFloat())
            val dimensionRatio = when (modifier) {
                MODIFIER_RATIO_VERTICAL -> {
                    val value = when {
                        screenRatio >= 0.47 -> 2 / 3f
                        else -> 20 / 27f
                    }
                    value.toString()
                }
                else -> (targetView.layoutParams as? ConstraintLayout.LayoutParams)?.dimensionRatio
            }

            // Non-ConstraintLayout params or an unset ratio leave the layout unchanged.
            dimensionRatio ?: return

            ConstraintSet().apply {
                clone(root)
                setDimensionRatio(targetView.id, dimensionRatio)
                applyTo(root)
            }
        }

    }

    class RowItemsAdapter(
        categoryItemViewType: Int,
        val onItemSelected: (ItemContext<Item>, Boolean) -> Unit,
        val startTrailersAutomatically: Boolean
    ) : AbstractCategoryRowAdapter.RowItemsAdapter(categoryItemViewType) {

        /**
         * In portrait the sign bit is ORed in, so portrait and landscape holders get different
         * view types and are never recycled across orientations. For example, base type 5 becomes
         * -2147483643 in portrait and stays 5 otherwise.
         */
        override fun getItemViewType(position: Int): Int {
            return super.getItemViewType(position) or when (Device.orientation) {
                Configuration.ORIENTATION_PORTRAIT -> Int.MIN_VALUE
                else -> 0
            }
        }

        /**
         * Negative positions, such as a holder no longer bound to the adapter, are ignored by
         * every callback below.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FeaturedCategoryRowItemViewHolder {
            return FeaturedCategoryRowItemViewHolder(
                BrowseFeaturedItemBinding.inflate(LayoutInflater.from(parent.context), parent, false),
                viewType,
                onActionListener = itemSelected@{ position, playFullTakeover ->
                    if (position < 0) return@itemSelected
                    val rowItem = getItem(position)
                    val itemContext = when (rowItem) {
                        is BrowseRowItem.RowItem -> rowItem.itemContext
                        is BrowseRowItem.SeeMoreRowItem -> ItemContext(rowItem.collection)
                        is BrowseRowItem.ExtraRowItem -> rowItem.fileContext
                        // Placeholders have no context, so a tap on one does not reach
                        // onItemSelected.
                        BrowseRowItem.Placeholder -> null
                    }

                    if (itemContext != null) {
                        onItemSelected(itemContext, playFullTakeover)
                    }
                },
                onScheduleEvent = scheduleEvent@{ position ->
                    if (position < 0) return@scheduleEvent
                    // Reminders are only set for plain row items; see-more and extra items are
                    // skipped.
                    val rowItem = getItem(position) as? BrowseRowItem.RowItem
                    val itemContext = rowItem?.itemContext
                    if (itemContext != null) {
                        SetReminderController(parent.context).forItem(itemContext)
                    }
                },
                onWatchTrailer = watchTrailer@{ pos ->
                    if (pos < 0) return@watchTrailer
                    (parent.context as? HomeActivity)?.let { activity ->
                        val rowItem = (getItem(pos) as? BrowseRowItem.RowItem)?.itemContext?.item
                        (((rowItem as? Collection)?.trailerId ?: (rowItem as? OTTProduct)?.trailerVideoId)?.takeIf { it > 0 })?.let { videoId ->
                            activity.navigateToFragment(
                                VideoDetailsFragment.newInstance(
                                    videoId,
                                    ContextParent.from(rowItem),
                                    options = *arrayOf(NavigationOptions.TRAILER)
                                ),
                                videoId.toString()
                            )
                        }
                    }
                }
            )
        }

        /**
         * Items that are not plain row items bind with a null context.
         */
        override fun onBindViewHolder(holder: ClearableItemViewHolder, position: Int) {
            val itemContext = (getItem(position) as? BrowseRowItem.RowItem)?.itemContext
            (holder as? FeaturedCategoryRowItemViewHolder)?.bind(
                itemContext,
                startTrailersAutomatically
            )
        }
    }

    /**
     * The row's view type is passed through as its layout modifiers, which also become the inner
     * list's base item view type.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(
            BrowseFeaturedRowBinding.inflate(LayoutInflater.from(parent.context), parent, false),
            viewType,
            onItemSelected,
            startTrailersAutomatically
        )

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Positions without an item leave the holder as it is; bound rows use the adapter's
        // lifecycle scope.
        getItem(position)?.let { holder.bind(it, lifecycleScope) }
    }

    override fun onViewAttachedToWindow(holder: ViewHolder) {
        // Re-measure the featured list once the row is attached
        holder.rowBinding.featuredRowList.requestLayout()
    }
}
