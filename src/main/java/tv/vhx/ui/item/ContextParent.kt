package tv.vhx.ui.item

import android.os.Parcel
import android.os.Parcelable
import com.valrebex.player.ott.models.Item
import java.io.Serializable

/**
 * Where an item was reached from; handed between screens in their arguments.
 */
sealed class ContextParent : Parcelable, Serializable {
    abstract val id: Long
    abstract val type: String
    open val title: String? get() = null
    open val parent: ContextParent? get() = null

    /** The item's position in the list it was picked from, and the list's size. */
    var itemIndex: Int? = null
    var itemsTotal: Int? = null

    sealed class Collection : ContextParent() {
        data class Category(
            override val id: Long,
            override val title: String? = null,
            val featured: Boolean = false
        ) : Collection() {
            override val type get() = "category"
        }

        data class Series(
            override val id: Long,
            override val title: String? = null,
            override val parent: ContextParent? = null
        ) : Collection() {
            override val type get() = "series"
        }

        data class Season(
            override val id: Long,
            override val title: String? = null,
            val series: Series? = null
        ) : Collection() {
            override val type get() = "season"
            override val parent: ContextParent? get() = series
        }
    }

    data class Product(override val id: Long, override val title: String? = null) : ContextParent() {
        override val type get() = "product"
    }

    data class LiveEvent(override val id: Long, override val parent: ContextParent? = null) : ContextParent() {
        override val type get() = "live_event"
    }

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeSerializable(this)

    companion object {
        /** The parent named by [type] ("category", "series", "season", "product", "live_event"); null for another type. */
        fun from(id: Long, title: String?, type: String): ContextParent? = when (type) {
            "category" -> Collection.Category(id, title)
            "series" -> Collection.Series(id, title)
            "season" -> Collection.Season(id, title)
            "product" -> Product(id, title)
            "live_event" -> LiveEvent(id)
            else -> null
        }

        /** The parent that [itemContext]'s item is to the items listed under it; null for an item that lists none. */
        fun from(itemContext: ItemContext<*>): ContextParent? = when (val item = itemContext.item) {
            is tv.vhx.api.models.collection.Collection -> when (item.type) {
                "series" -> Collection.Series(item.id, item.title, itemContext.parent)
                "season" -> Collection.Season(item.id, item.title, itemContext.parent as? Collection.Series)
                else -> Collection.Category(item.id, item.title, item.isFeatured)
            }
            is tv.vhx.api.models.product.OTTProduct -> Product(item.id, item.title)
            is tv.vhx.api.models.live.LiveEvent -> LiveEvent(item.id, itemContext.parent)
            else -> null
        }

        /** The parent an item's own screen is opened under: the collection, product or event itself. */
        fun from(item: Item?): ContextParent? = item?.let { from(ItemContext(it)) }

        @JvmField
        val CREATOR = object : Parcelable.Creator<ContextParent> {
            override fun createFromParcel(source: Parcel) = source.readSerializable() as ContextParent
            override fun newArray(size: Int) = arrayOfNulls<ContextParent>(size)
        }
    }
}
