/*
 * Binds catalogue items to leanback ImageCardViews. onCreateViewHolder sizes each card's image
 * from the Config's thumbnail type. onBindViewHolder sets the title and, for a collection, its
 * type as content text, shows a placeholder, then loads the thumbnail of the matching shape. The
 * companion map keeps one presenter per Config, so rows with the same thumbnail shape share an
 * instance.
 */
package tv.vhx.tv.presenter

import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.leanback.widget.ImageCardView
import androidx.leanback.widget.Presenter
import com.valrebex.player.ott.models.video.OttVideo
import tv.vhx.R
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.collection.ThumbnailType
import tv.vhx.api.models.item.getListThumbnailOrBlank
import tv.vhx.api.models.item.getSquareThumbnailOrBlank
import tv.vhx.api.models.item.getVerticalThumbnailOrBlank
import tv.vhx.ui.item.ItemContext
import tv.vhx.util.imaging.loadImage

/**
 * Shows a catalogue item as a TV card: its thumbnail (shaped by [config]'s thumbnail type), title and kind.
 */
class CardPresenter private constructor(private val config: Config) : Presenter() {

    /** How cards look: the shape of their thumbnails. */
    data class Config(val thumbType: ThumbnailType)

    /** What a card shows. */
    sealed class CardItem {
        /**
         * Binding reads only the wrapped item; a bound value that is not a CardItem.Item gives a
         * card with null title, content text and thumbnail.
         */
        data class Item(val itemContext: ItemContext<*>) : CardItem()
    }

    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
        val card = ImageCardView(parent.context).apply {
            isFocusable = true
            isFocusableInTouchMode = true
            val resources = parent.context.resources
            val width = resources.getDimensionPixelSize(R.dimen.tv_card_width)
            val height = resources.getDimensionPixelSize(R.dimen.tv_card_height)
            // Square cards are as high as wide; vertical ones are 2:3; the rest 16:9.
            when (config.thumbType) {
                ThumbnailType.SQUARE -> setMainImageDimensions(height, height)
                // For a card height of 300 px, a vertical image is 200 px wide (300 * 2 / 3, in
                // integer division).
                ThumbnailType.VERTICAL, ThumbnailType.VERTICAL_FEATURED -> setMainImageDimensions(height * 2 / 3, height)
                ThumbnailType.DEFAULT -> setMainImageDimensions(width, height)
            }
        }
        return ViewHolder(card)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, item: Any?) {
        val card = viewHolder.view as ImageCardView
        val catalogueItem = (item as? CardItem.Item)?.itemContext?.item
        card.titleText = catalogueItem?.title
        card.contentText = when (catalogueItem) {
            is OttVideo -> null
            is Collection -> catalogueItem.type
            else -> null
        }
        // Set on every bind, so a recycled card starts from the placeholder rather than the
        // previous item's image while the thumbnail loads.
        card.mainImage = ContextCompat.getDrawable(card.context, R.drawable.tv_card_placeholder)
        // The thumbnail of the card's shape, as the phone's rows load it.
        card.mainImageView.loadImage(when (config.thumbType) {
            ThumbnailType.SQUARE -> catalogueItem?.getSquareThumbnailOrBlank()
            ThumbnailType.VERTICAL, ThumbnailType.VERTICAL_FEATURED -> catalogueItem?.getVerticalThumbnailOrBlank()
            ThumbnailType.DEFAULT -> catalogueItem?.getListThumbnailOrBlank()
        })
    }

    /**
     * Clears the image when the card leaves its row; the next bind sets the placeholder again.
     */
    override fun onUnbindViewHolder(viewHolder: ViewHolder) {
        (viewHolder.view as ImageCardView).mainImage = null
    }

    companion object {
        /**
         * Keyed by Config's data-class equality, so two Configs with the same thumbnail type get
         * the same presenter.
         */
        private val instances = mutableMapOf<Config, CardPresenter>()

        fun getInstance(): CardPresenter = getInstance(Config(ThumbnailType.DEFAULT))

        fun getInstance(config: Config): CardPresenter = instances.getOrPut(config) { CardPresenter(config) }
    }
}
