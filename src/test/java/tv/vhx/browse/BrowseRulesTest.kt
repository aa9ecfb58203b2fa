/*
 * Builds category row adapters and view holders with a themed context and a FrameLayout parent,
 * which inflation needs for styles and layout params. A row's view type is a bitwise OR of
 * modifier bits taken from the Collection and an item-kind bit. The same value passes from the
 * adapter constructor through getItemViewType to onCreateViewHolder, which picks the holder class
 * and sizes the cell. bind and clear on the holders set which title, overlay, lock, badge and
 * button views are visible.
 */
package tv.vhx.browse

import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import com.valrebex.player.ott.models.Item
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.models.ExtraFile
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.collection.Overlay
import tv.vhx.api.models.collection.ThumbnailType
import tv.vhx.api.models.collection.getOverlayAssets
import tv.vhx.api.models.live.LiveEvent
import tv.vhx.api.models.product.OTTProduct
import tv.vhx.api.models.video.Video
import tv.vhx.browse.AbstractCategoryRowAdapter.Companion.ITEM_TYPE_DEFAULT
import tv.vhx.browse.AbstractCategoryRowAdapter.Companion.ITEM_TYPE_EXTRA
import tv.vhx.browse.AbstractCategoryRowAdapter.Companion.ITEM_TYPE_SEE_MORE
import tv.vhx.browse.AbstractCategoryRowAdapter.Companion.MODIFIER_HIDE_TITLE
import tv.vhx.browse.AbstractCategoryRowAdapter.Companion.MODIFIER_RATIO_SQUARE
import tv.vhx.browse.AbstractCategoryRowAdapter.Companion.MODIFIER_RATIO_VERTICAL
import tv.vhx.browse.AbstractCategoryRowAdapter.Companion.MODIFIER_SIZE_SMALL
import tv.vhx.browse.AbstractCategoryRowAdapter.Companion.MODIFIER_STYLE_FEATURED
import tv.vhx.browse.AbstractCategoryRowAdapter.Companion.MODIFIER_STYLE_FEATURED_CARD
import tv.vhx.databinding.BrowseFeaturedItemBinding
import tv.vhx.databinding.BrowseItemBinding
import tv.vhx.ui.item.ItemContext

/** The browse cells' rules: view-type bits, overlays per shape, the featured card by live status. */
@RunWith(RobolectricTestRunner::class)
class BrowseRulesTest {

    private val context = ContextThemeWrapper(VHXApplication.context, R.style.AppTheme)
    private val parent = FrameLayout(context)

    @Test
    fun viewTypeBitsFollowTheCategoryAndTheItem() {
        // Each category setting here maps to one modifier bit, so the expected type is the OR of
        // all five.
        val all = Collection(isFeatured = true, featuredCategoryThumbnailLayout = "card_style", hideItemTitle = true,
            thumbnailSize = "small", thumbnailType = ThumbnailType.VERTICAL_FEATURED)
        val type = MODIFIER_STYLE_FEATURED or MODIFIER_STYLE_FEATURED_CARD or MODIFIER_HIDE_TITLE or MODIFIER_SIZE_SMALL or MODIFIER_RATIO_VERTICAL
        assertEquals(type, AbstractCategoryRowAdapter.getItemViewType(all))
        assertEquals(MODIFIER_RATIO_SQUARE, AbstractCategoryRowAdapter.getItemViewType(Collection(thumbnailType = ThumbnailType.SQUARE)))
        // A default collection sets no bits at all.
        assertEquals(0, AbstractCategoryRowAdapter.getItemViewType(Collection(thumbnailType = ThumbnailType.DEFAULT)))
        // Size ratios: small plus square gives 0.50, small alone 0.65, and vertical without small
        // 1.00.
        assertEquals(0.50f, AbstractCategoryRowAdapter.modifierSizeRatio(MODIFIER_SIZE_SMALL or MODIFIER_RATIO_SQUARE))
        assertEquals(0.65f, AbstractCategoryRowAdapter.modifierSizeRatio(MODIFIER_SIZE_SMALL))
        assertEquals(1.00f, AbstractCategoryRowAdapter.modifierSizeRatio(MODIFIER_RATIO_VERTICAL))

        // The adapter ORs its category bits with each item's kind bit; the placeholder counts as a
        // default item.
        val cells = CategoryRowItemsAdapter(type, {}, { null })
        val video = Video(id = 111, title = "Leaving Home", isFree = true)
        cells.submitList(listOf(
            BrowseRowItem.ExtraRowItem(ItemContext(ExtraFile(id = 701, format = "pdf"))),
            BrowseRowItem.SeeMoreRowItem(Collection(id = 5)),
            BrowseRowItem.RowItem(ItemContext(video)),
            BrowseRowItem.Placeholder
        ))
        assertEquals(listOf(type or ITEM_TYPE_EXTRA, type or ITEM_TYPE_SEE_MORE, type or ITEM_TYPE_DEFAULT, type or ITEM_TYPE_DEFAULT), (0..3).map(cells::getItemViewType))
        assertTrue(cells.onCreateViewHolder(parent, type or ITEM_TYPE_EXTRA) is CategoryRowExtraFileViewHolder)
        assertTrue(cells.onCreateViewHolder(parent, type or ITEM_TYPE_SEE_MORE) is CategoryRowSeeMoreViewHolder)

        // Small vertical cards are half size; hidden titles stay hidden.
        val card = cells.onCreateViewHolder(parent, type or ITEM_TYPE_DEFAULT) as CategoryRowItemViewHolder
        // The plain item layout's own width is the reference the scaled cells are measured
        // against.
        val fullWidth = BrowseItemBinding.inflate(LayoutInflater.from(context), parent, false).root.layoutParams.width
        // Integer division, so an odd reference width rounds down.
        assertEquals(fullWidth / 2, card.itemView.layoutParams.width)
        card.bind(ItemContext(video), null)
        assertEquals(View.GONE, card.binding.browseCellTitle.visibility)
        // A holder created without category bits keeps the full width and shows the title.
        val plain = cells.onCreateViewHolder(parent, ITEM_TYPE_DEFAULT) as CategoryRowItemViewHolder
        plain.bind(ItemContext(video), null)
        assertEquals("Leaving Home", plain.binding.browseCellTitle.text.toString())
        assertEquals(fullWidth, plain.itemView.layoutParams.width)
    }

    @Test
    fun overlayFollowsTheThumbnailShapeAndHidesTheLock() {
        // The ratio string decides which thumbnail shape an asset belongs to, and the medium image
        // is optional so the no-image case can be tested.
        fun asset(id: Long, ratio: String, medium: String? = "https://images.example/$id.png") =
            Overlay.Asset(id, ratio, 0, Overlay.Asset.Thumbnails(null, medium, null, null))
        val overlays = Overlay.Configuration(null, null, listOf(asset(1, "16_9"), asset(2, "1_1"), asset(3, "2_3"), asset(4, "2_3_featured")))
        fun ids(type: ThumbnailType?) = getOverlayAssets(Collection(thumbnailType = type, overlayConfiguration = overlays)).map { it.id }
        // Without a thumbnail type the 16_9 asset is chosen; each other type picks its own ratio,
        // vertical featured included.
        assertEquals(listOf(1L), ids(null))
        assertEquals(listOf(2L), ids(ThumbnailType.SQUARE))
        assertEquals(listOf(3L), ids(ThumbnailType.VERTICAL))
        assertEquals(listOf(4L), ids(ThumbnailType.VERTICAL_FEATURED))

        // A video with product ids is locked, so its cell shows the lock unless an overlay image
        // covers it.
        val locked = ItemContext<Item>(Video(id = 112, title = "Crossroads", productIds = listOf(601)))
        val card = CategoryRowItemsAdapter(0, {}, { null }).onCreateViewHolder(parent, ITEM_TYPE_DEFAULT) as CategoryRowItemViewHolder
        val lock = card.itemView.findViewById<View>(R.id.lock_overlay)
        // An overlay asset with no medium image keeps the lock visible, although the overlay view
        // itself is shown.
        card.bind(locked, asset(5, "16_9", medium = null))
        assertEquals(View.VISIBLE, lock.visibility)
        assertEquals(View.VISIBLE, card.binding.browseCellThumbnailOverlay.visibility)
        // An overlay with an image hides the lock.
        card.bind(locked, asset(6, "16_9"))
        assertEquals(View.GONE, lock.visibility)
        // clear hides the overlay again, so a recycled cell does not keep the last item's overlay.
        card.clear()
        assertEquals(View.GONE, card.binding.browseCellThumbnailOverlay.visibility)
    }

    @Test
    fun featuredCardButtonsFollowTheLiveStatus() {
        // The holder is built directly with view type 0 and no-op callbacks; autoStartTrailer is
        // off so binding never starts playback.
        val card = FeaturedCategoryRowItemViewHolder(BrowseFeaturedItemBinding.inflate(LayoutInflater.from(context), parent, false), 0, { _, _ -> }, {}, {})
        fun bind(item: Item) = card.bind(ItemContext(item), autoStartTrailer = false)
        val b = card.binding

        // A started event offers "Watch live" and shows the LIVE badge.
        bind(LiveEvent(id = 1, title = "On air", status = "started"))
        assertEquals(View.VISIBLE, b.watchNowButton.visibility)
        assertEquals("Watch live", b.watchNowButton.text.toString())
        assertEquals("LIVE", b.liveBadgeView.labelTextView.text.toString())

        // An ended event switches to "Watch now" with the ended badge and hides the schedule
        // button.
        bind(LiveEvent(id = 2, title = "Over", status = "ended"))
        assertEquals("EVENT ENDED", b.liveBadgeView.labelTextView.text.toString())
        assertEquals("Watch now", b.watchNowButton.text.toString())
        assertEquals(View.GONE, b.scheduleEventButton.visibility)

        // A disconnected event offers details in place of watching.
        bind(LiveEvent(id = 3, title = "Cut", status = "disconnected"))
        assertEquals(View.VISIBLE, b.detailsButton.visibility)
        assertEquals(View.GONE, b.watchNowButton.visibility)

        // An event with only a schedule time offers scheduling and hides details.
        bind(LiveEvent(id = 4, title = "Soon", scheduledAt = "2099-06-01T20:00:00Z"))
        assertEquals(View.VISIBLE, b.scheduleEventButton.visibility)
        assertEquals(View.GONE, b.detailsButton.visibility)

        // Clearing between the live events and the products resets the card before a different
        // item kind is bound.
        card.clear()
        // A product with a trailer id shows the trailer button, and products hide the my-list
        // button.
        bind(OTTProduct(id = 602, title = "Night Train", trailerVideoId = 201))
        assertEquals(View.VISIBLE, b.watchTrailerButton.visibility)
        assertEquals(View.GONE, b.myListButton.visibility)
        // A trailer id of 0 counts as no trailer.
        bind(OTTProduct(id = 603, title = "No trailer", trailerVideoId = 0))
        assertEquals(View.GONE, b.watchTrailerButton.visibility)
    }
}
