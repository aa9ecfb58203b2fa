package tv.vhx.controllers

import android.content.Context
import tv.vhx.ui.item.ItemContext

/**
 * Asks the brand's site to remind the customer when a live event (or a live stream's event)
 * starts, with the item actions' toast.
 */
class SetReminderController(private val context: Context) {

    fun forItem(itemContext: ItemContext<*>) =
        ItemActionsController().handleAction(context, ItemActionsController.Action.SET_REMINDER, itemContext, null, null)
}
