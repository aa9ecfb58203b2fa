package tv.vhx.api.client.remote

import androidx.lifecycle.MutableLiveData
import io.reactivex.Single
import stubs.billing.BillingStore
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.subscription.CustomerWithOAuth
import tv.vhx.billing.UnsentReceiptData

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

    /** A store purchase whose receipt the server has not taken yet. */
    val unsentReceiptLiveData = MutableLiveData<UnsentReceiptData?>()

    /** The customer the [purchases] were registered to, with a token; fails with a 404 when there is none. */
    fun customerFor(purchases: List<BillingStore.Purchase>): Single<CustomerWithOAuth> = VimeoOTTApiClient.call(
        AccountApiClient.post("/customers/restore", "tokens" to purchases.joinToString(",") { it.token }),
        CustomerWithOAuth::class.java
    )
}
