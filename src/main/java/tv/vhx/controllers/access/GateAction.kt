package tv.vhx.controllers.access

import io.reactivex.Observable
import io.reactivex.Single
import tv.vhx.VHXApplication
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.product.OTTProduct
import tv.vhx.api.models.product.ProductType
import tv.vhx.api.models.product.type
import tv.vhx.ui.item.ItemContext

/**
 * What a denied customer is asked to do: sign in, subscribe, or buy the title.
 */
sealed class GateAction {

    data object SignIn : GateAction()

    data class Subscribe(val itemContext: ItemContext<*>, val products: List<OTTProduct>) : GateAction()

    data class Purchase(val itemContext: ItemContext<*>, val products: List<OTTProduct>) : GateAction()

    /** Turns a denial into the action that lifts it, looking up the products that unlock the item. */
    class Factory(private val siteApiClient: VimeoOTTApiClient.SiteApiClient) {

        fun from(accessDenied: AccessResult.AccessDenied?): Single<GateAction> = when (accessDenied) {
            null -> Single.error(IllegalArgumentException("No denial to lift"))
            is AccessResult.AccessDenied.RequiresPurchase ->
                from(AccessResult.AccessDenied.RequiresProduct(accessDenied.videoContext, accessDenied.videoContext.item.productIds.orEmpty()))
            is AccessResult.AccessDenied.RequiresProduct -> when {
                !VHXApplication.preferences.isLoggedIn -> Single.just(SignIn)
                else -> Observable.fromIterable(accessDenied.productIds)
                    .concatMapSingle { siteApiClient.product(it).get() }
                    .toList()
                    .map { products ->
                        // A title on sale unlocks it alone; otherwise a plan does.
                        if (products.isNotEmpty() && products.all { it.type == ProductType.TVOD }) {
                            Purchase(accessDenied.itemContext, products)
                        } else {
                            Subscribe(accessDenied.itemContext, products)
                        }
                    }
            }
        }
    }
}
