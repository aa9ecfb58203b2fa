// Stand-in for the app stores' billing services (Google Play Billing, Amazon In-App Purchasing), which
// can't be had here. It quotes the brand's subscription plans from its price list and takes no payment:
// nothing is ever bought through it, so a purchase, a subscription or a restore always answers unpaid
// (a test may stand in a payment through [BillingStore.checkout]).
package stubs.billing

import android.app.Activity
import tv.vhx.billing.BillingProduct

object BillingStore {

    /** A purchase the store holds: the product and the receipt token the server checks; [isPending] while the payment waits. */
    class Purchase(val productId: String, val token: String, val isPending: Boolean = false)

    /** The store's price list: product id to its quote. */
    private val priceList = listOf(
        BillingProduct("monthly_subscription", 5.99, "USD", trialPeriod = 7),
        BillingProduct("yearly_subscription", 59.99, "USD")
    ).associateBy { it.id }

    /** The quotes for [ids]; ids the store doesn't sell are left out. */
    fun products(ids: List<String>): List<BillingProduct> = ids.mapNotNull(priceList::get)

    /** The purchases of this device's store account: none, as no payment is taken here. */
    fun purchases(): List<Purchase> = emptyList()

    /** How the store's payment sheet ends for a product: no payment is taken here, so nothing is bought. */
    var checkout: (productId: String) -> Purchase? = { null }

    /** The store's purchase of [productId], as its payment sheet ends. */
    @Suppress("UNUSED_PARAMETER")
    fun purchase(activity: Activity, productId: String): Purchase? = checkout(productId)
}
