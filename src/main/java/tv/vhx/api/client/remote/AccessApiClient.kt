package tv.vhx.api.client.remote

import androidx.lifecycle.MutableLiveData
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import stubs.billing.BillingStore
import tv.vhx.VHXApplication
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.Customer
import tv.vhx.api.models.subscription.CustomerWithOAuth
import tv.vhx.billing.UnsentReceiptData
import tv.vhx.controllers.PurchasesManager

/**
 * Access bought in the app stores: the customer that store purchases belong to.
 */
object AccessApiClient {

    /** The customer found for the device's purchases, until the screen that asked has signed them in. */
    val customerLiveData = MutableLiveData<CustomerWithOAuth?>()

    @JvmName("customerLiveDataOf")
    fun getCustomerLiveData(): MutableLiveData<CustomerWithOAuth?> = customerLiveData

    /** The ids of the products the customer holds (a subscription or purchases). */
    val unlockedProductIdsLiveData = MutableLiveData<Set<Long>>(emptySet())

    /**
     * Reads the products the signed-in customer holds (their purchases and their subscription's plan;
     * none while signed out) into [unlockedProductIdsLiveData], on the main thread.
     */
    fun refreshUnlockedProductIds(): Single<Set<Long>> {
        val token = VHXApplication.preferences.accessToken
        val unlocked = if (token == null) Single.just(emptySet()) else purchasedIds(1).flatMap { ids -> AccountApiClient.customer(token).map { customer ->
            ids.toSet() + listOfNotNull(customer.subscription?.takeIf { it.isActive }?.productId)
        } }
        return unlocked.observeOn(AndroidSchedulers.mainThread()).doOnSuccess { unlockedProductIdsLiveData.value = it }
    }

    /** The ids of the products bought, from page [page] on until a page comes back empty. */
    private fun purchasedIds(page: Int): Single<List<Long>> = PurchasesManager().items(page).flatMap { result ->
        if (result.items.isEmpty()) Single.just(emptyList()) else purchasedIds(page + 1).map { result.items.map { it.id } + it }
    }

    /** A store purchase whose receipt the server has not taken yet. */
    val unsentReceiptLiveData = MutableLiveData<UnsentReceiptData?>()

    /**
     * Registers a paid store purchase's [receipt] to the signed-in customer; once the server has taken
     * it, it is no longer kept, and the customer's subscription is the one it answers with.
     */
    fun sendReceipt(receipt: UnsentReceiptData): Single<Customer> = VimeoOTTApiClient.call<Customer>(
        AccountApiClient.post("/me/receipts", "product_id" to receipt.productId, "token" to receipt.token), Customer::class.java
    ).observeOn(AndroidSchedulers.mainThread()).doOnSuccess { customer ->
        VHXApplication.preferences.setUnsentReceiptData(null)
        VHXApplication.preferences.userSubscriptionInfo = customer.subscription
        unsentReceiptLiveData.value = null
    }

    /** The customer the [purchases] were registered to, with a token; fails with a 404 when there is none. */
    fun customerFor(purchases: List<BillingStore.Purchase>): Single<CustomerWithOAuth> = VimeoOTTApiClient.call(
        AccountApiClient.post("/customers/restore", "tokens" to purchases.joinToString(",") { it.token }),
        CustomerWithOAuth::class.java
    )
}
