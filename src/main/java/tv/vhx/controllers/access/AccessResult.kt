package tv.vhx.controllers.access

import tv.vhx.ui.item.ItemContext

/**
 * The outcome of an access check.
 */
sealed class AccessResult {

    sealed class AccessDenied : AccessResult() {

        /** The item is unlocked by one of [productIds] (a subscription or a purchase), which the customer lacks. */
        data class RequiresProduct(val itemContext: ItemContext<*>, val productIds: List<Long>) : AccessDenied()
    }
}
