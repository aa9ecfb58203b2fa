package tv.vhx.controllers

import tv.vhx.VHXApplication

/**
 * The signed-in customer's state.
 */
object UserController {

    /** True while the signed-in customer's subscription is active. */
    fun isSubscriber(): Boolean = VHXApplication.preferences.userSubscriptionInfo?.isActive == true
}
