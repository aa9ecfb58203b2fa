package tv.vhx.controllers

import tv.vhx.VHXApplication
import tv.vhx.api.client.remote.AccountApiClient
import tv.vhx.interactors.brand.BrandInteractor

/**
 * The signed-in customer's state.
 */
object UserController {

    /** True while the signed-in customer's subscription is active. */
    fun isSubscriber(): Boolean = VHXApplication.preferences.userSubscriptionInfo?.isActive == true

    /** Runs [block] on the signed-in customer's account API. */
    fun <T> withAccountApiClient(block: AccountApiClient.() -> T): T = AccountApiClient.block()

    /** The customer's My List on the brand's site; the screens offer it only while signed in. */
    val myListManager: MyListManager? by lazy { MyListManager(BrandInteractor.siteApiClient) }

    /** The signed-in customer's purchases; null while signed out. */
    fun getPurchasesManager(): PurchasesManager? = if (VHXApplication.preferences.isLoggedIn) PurchasesManager() else null
}
