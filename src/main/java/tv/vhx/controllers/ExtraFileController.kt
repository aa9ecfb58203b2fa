package tv.vhx.controllers

import tv.vhx.api.models.ExtraFile
import tv.vhx.controllers.access.AccessResult
import tv.vhx.ui.item.ItemContext
import tv.vhx.util.Branded

/**
 * Guards the extra files of a collection: a free file (or a free brand) opens for anyone, any other
 * only for a subscriber.
 */
object ExtraFileController {

    /** The customer may not open the file; [accessDenied] names what would unlock it. */
    class ExtraFileAccessDeniedException(val accessDenied: AccessResult.AccessDenied) :
        Exception("Access to the extra file denied")

    fun canOpen(file: ExtraFile): Boolean = Branded.isFree() || file.isFree || UserController.isSubscriber()

    /** Throws [ExtraFileAccessDeniedException] when the customer may not open the file. */
    fun checkAccess(itemContext: ItemContext<ExtraFile>) {
        if (!canOpen(itemContext.item)) {
            throw ExtraFileAccessDeniedException(
                AccessResult.AccessDenied.RequiresProduct(itemContext, itemContext.item.productIds.orEmpty())
            )
        }
    }
}
