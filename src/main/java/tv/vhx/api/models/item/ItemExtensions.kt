package tv.vhx.api.models.item

import com.valrebex.player.ott.models.Item
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.video.Video

/**
 * The item itself behind a catalogue entry: a live stream's video stands for its live event.
 */
fun Item.extractRealItem(): Item = (this as? Video)?.liveEvent ?: this

/** The item's list thumbnail (the smallest size it has), or "" when it has none. */
fun Item.getListThumbnailOrBlank(): String {
    val thumbnail = when (this) {
        is Collection -> thumbnail
        is Video -> thumbnail
        else -> null
    } ?: return ""
    return thumbnail.small ?: thumbnail.medium ?: thumbnail.large ?: thumbnail.source ?: ""
}
