package tv.vhx.api.models.item

import com.valrebex.player.ott.models.Item
import tv.vhx.api.models.video.Video

/**
 * The item itself behind a catalogue entry: a live stream's video stands for its live event.
 */
fun Item.extractRealItem(): Item = (this as? Video)?.liveEvent ?: this
