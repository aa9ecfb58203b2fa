package tv.vhx.api.analytics.bigpicture

import com.valrebex.bigpicturesdk.interactions.services.EventConvertible
import tv.vhx.api.analytics.AnalyticsItemType
import tv.vhx.api.analytics.Screen
import tv.vhx.api.analytics.models.AnalyticsEvent
import tv.vhx.ui.item.ContextParent

/**
 * An event for the BigPicture event service: its [name], and a payload of its fields plus the
 * version of its schema and the time it happened, as the SDK takes them.
 */
sealed class BigPictureEvent(override val name: String, private val version: Int = 1) : AnalyticsEvent, EventConvertible {

    private val createdAt: Long = System.currentTimeMillis()

    protected abstract val fields: Map<String, Any?>

    override val payload: Map<String, Any?>
        get() = fields + mapOf("__version" to version, "__created_at" to createdAt)

    /** An item picked from a collection's list. */
    data class CollectionItemSelected(
        val isFeatured: Boolean,
        val collectionId: Long,
        val collectionType: VxCollectionType,
        val itemId: Long,
        val itemIndex: Int?,
        val itemTotal: Int?,
        val itemType: AnalyticsItemType,
        val currentScreen: Screen
    ) : BigPictureEvent("collection_item_selected") {
        override val fields
            get() = mapOf(
                "is_featured" to isFeatured,
                "collection_id" to collectionId,
                "collection_type" to collectionType.value,
                "item_id" to itemId,
                "item_index" to itemIndex,
                "item_total" to itemTotal,
                "item_type" to itemType.value,
                "current_screen" to currentScreen.segmentValue
            )
    }

    /** A search whose results have loaded, [timeSpentMillis] after it started. */
    data class Search(
        val timeSpentMillis: Long,
        val vxQueryType: VxQueryType,
        val resultCount: Int,
        val queryString: String?
    ) : BigPictureEvent("search") {
        override val fields
            get() = mapOf(
                "time_spent_ms" to timeSpentMillis,
                "query_type" to vxQueryType.value,
                "result_count" to resultCount,
                "query_string" to queryString
            )
    }

    /** The search results tab the customer settled on. */
    data class SearchTabSelected(val tab: VxSearchTab) : BigPictureEvent("search_tab_selected") {
        override val fields
            get() = mapOf("tab" to tab.value)
    }
}

/**
 * The kind of collection an item was picked from.
 */
enum class VxCollectionType(val value: String) {
    Category("category"),
    Series("series"),
    Season("season"),
    Product("product"),
    LiveEvent("live_event");

    companion object {
        fun from(parent: ContextParent): VxCollectionType = when (parent) {
            is ContextParent.Collection.Category -> Category
            is ContextParent.Collection.Series -> Series
            is ContextParent.Collection.Season -> Season
            is ContextParent.Product -> Product
            is ContextParent.LiveEvent -> LiveEvent
        }
    }
}

/**
 * Where a search query came from.
 */
enum class VxQueryType(val value: String) {
    UserInput("user_input")
}

/**
 * The tabs of the search results.
 */
enum class VxSearchTab(val value: String) {
    Videos("videos"),
    Collections("collections")
}
