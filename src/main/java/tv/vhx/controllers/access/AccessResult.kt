package tv.vhx.controllers.access

import com.valrebex.player.ott.models.video.OttVideo
import tv.vhx.api.models.product.OTTProduct
import tv.vhx.ui.item.ItemContext

/**
 * The outcome of an access check.
 */
sealed class AccessResult {

    sealed class AccessDenied : AccessResult() {

        /** The video is sold on its own (or in a product) and the customer has not bought it; [products] unlock it. */
        data class RequiresPurchase(val videoContext: ItemContext<OttVideo>, val products: List<OTTProduct> = emptyList()) : AccessDenied() {
            constructor(context: ItemContext<OttVideo>, unused: Unit = Unit) : this(videoContext = context)
        }

        /** The item is unlocked by one of [productIds] (a subscription or a purchase), which the customer lacks. */
        data class RequiresProduct(val itemContext: ItemContext<*>, val productIds: List<Long>) : AccessDenied()
    }
}
