package tv.vhx.api.analytics

import com.valrebex.player.ott.models.Item
import com.valrebex.player.ott.models.video.OttVideo

/**
 * The kind of catalogue item an event is about.
 */
enum class AnalyticsItemType(val value: String) {
    Video("video"),
    Collection("collection"),
    Product("product");

    companion object {
        /** The type of [item]; null for items that are reported under no type. */
        fun from(item: Item): AnalyticsItemType? = when (item) {
            is OttVideo -> Video
            is tv.vhx.api.models.collection.Collection -> Collection
            else -> null
        }
    }
}
