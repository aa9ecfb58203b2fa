package tv.vhx.controllers.access

import com.valrebex.player.ott.models.video.OttVideo
import tv.vhx.api.models.video.Video
import tv.vhx.controllers.UserController
import tv.vhx.ui.item.ItemContext
import tv.vhx.util.Branded

/**
 * Decides what the signed-in customer is entitled to.
 */
object AccessController {

    /** A video can be watched on a free brand, when it is free, or by a subscriber. */
    fun canWatch(itemContext: ItemContext<OttVideo>): Boolean {
        val video = itemContext.item
        return Branded.isFree() || (video is Video && video.isFree) || UserController.isSubscriber()
    }
}
