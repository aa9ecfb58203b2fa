package tv.vhx.controllers

import tv.vhx.VHXApplication

/**
 * The signed-in customer's state.
 */
object UserController {

    /** True while the signed-in customer's subscription is active. */
    fun isSubscriber(): Boolean = VHXApplication.preferences.userSubscriptionInfo?.isActive == true

    /** The signed-in customer's purchases; null while signed out. */
    fun getPurchasesManager(): PurchasesManager? = if (VHXApplication.preferences.isLoggedIn) PurchasesManager() else null
}
