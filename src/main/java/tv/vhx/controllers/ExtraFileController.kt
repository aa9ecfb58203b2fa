package tv.vhx.controllers

import tv.vhx.api.models.ExtraFile
import tv.vhx.controllers.access.AccessController
import tv.vhx.controllers.access.AccessResult
import tv.vhx.ui.item.ItemContext
import tv.vhx.util.Branded

/**
 * Guards the extra files of a collection: one the server sends locked or without a url opens for no
 * one; a free file (or a free brand) for anyone, any other for a subscriber or a customer holding one
 * of its products.
 */
object ExtraFileController {

    /** The customer may not open the file; [accessDenied] names what would unlock it. */
    class ExtraFileAccessDeniedException(val accessDenied: AccessResult.AccessDenied) :
        Exception("Access to the extra file denied")

    fun canOpen(file: ExtraFile): Boolean = !file.isLocked && file.url != null &&
        (Branded.isFree() || file.isFree || UserController.isSubscriber() || file.productIds.orEmpty().any(AccessController::isProductUnlocked))

    /** Throws [ExtraFileAccessDeniedException] when the customer may not open the file. */
    fun checkAccess(itemContext: ItemContext<ExtraFile>) {
        if (!canOpen(itemContext.item)) {
            throw ExtraFileAccessDeniedException(
                AccessResult.AccessDenied.RequiresProduct(itemContext, itemContext.item.productIds.orEmpty())
            )
        }
    }
}
