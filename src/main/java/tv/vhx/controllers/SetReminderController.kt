package tv.vhx.controllers

import android.content.Context
import io.reactivex.android.schedulers.AndroidSchedulers
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.models.live.LiveEvent
import tv.vhx.extension.debugLog
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.ui.item.ItemContext

/**
 * Asks to be reminded when a live event starts; a customer has to be signed in for it.
 */
class SetReminderController(private val context: Context) {

    fun forItem(itemContext: ItemContext<*>) {
        val event = itemContext.item as? LiveEvent ?: return
        if (!VHXApplication.preferences.isLoggedIn) {
            VHXApplication.showToast(context.getString(R.string.collection_reminder_sign_in))
            return
        }
        BrandInteractor.siteApiClient.setReminder(event.id)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { VHXApplication.showToast(R.string.item_actions_reminder_set_message) },
                {
                    debugLog("Reminder failed", it)
                    VHXApplication.showToast(R.string.item_actions_failed_message)
                }
            )
    }
}
