package tv.vhx.controllers.access

import tv.vhx.api.client.remote.AccessApiClient
import com.valrebex.player.ott.models.video.OttVideo
import tv.vhx.VHXApplication
import tv.vhx.api.models.video.Video
import tv.vhx.controllers.UserController
import tv.vhx.ui.item.ItemContext
import tv.vhx.util.Branded

/**
 * Decides what the signed-in customer is entitled to.
 */
object AccessController {

    /** A video can be watched on a free brand, when it is free, by a subscriber, or by a customer holding one of its products. */
    fun canWatch(itemContext: ItemContext<OttVideo>): Boolean {
        val video = itemContext.item
        return Branded.isFree() || (video is Video && video.isFree) || UserController.isSubscriber() || video.productIds.orEmpty().any(::isProductUnlocked)
    }

    /** The customer holds [productId] (its id is among the unlocked products). */
    fun isProductUnlocked(productId: Long): Boolean =
        AccessApiClient.unlockedProductIdsLiveData.value.orEmpty().contains(productId)

    /** Commenting (and live engagement where it requires registration) takes a signed-in customer who may watch the video. */
    fun canComment(itemContext: ItemContext<OttVideo>): Boolean = VHXApplication.preferences.isLoggedIn && canWatch(itemContext)
}
