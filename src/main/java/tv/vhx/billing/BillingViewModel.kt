package tv.vhx.billing

import android.app.Activity
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import stubs.billing.BillingStore
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.AnalyticsIntegration
import tv.vhx.api.analytics.PlatformEventType
import tv.vhx.util.Branded

/**
 * The app store's side of subscribing: the brand's plans, the device's purchases and buying a plan.
 */
class BillingViewModel : ViewModel() {

    private val subscriptions = MutableLiveData<SubscriptionsBillingProducts?>()

    val subscriptionsLiveData: LiveData<SubscriptionsBillingProducts?>
        get() = subscriptions

    init {
        val durations = mapOf(
            Branded.monthlySubscriptionId to VHXApplication.getString(R.string.subscription_duration_month_text),
            Branded.yearlySubscriptionId to VHXApplication.getString(R.string.subscription_duration_year_text)
        )
        subscriptions.value = SubscriptionsBillingProducts(BillingStore.products(durations.keys.toList()).map {
            SubscriptionsBillingProducts.Plan(it, durations[it.id])
        })
    }

    /** The purchases the store holds for this device's account. */
    fun purchases(): List<BillingStore.Purchase> = BillingStore.purchases()

    /**
     * Buys the cheapest plan (with a free trial where one has it); null when nothing was bought. The
     * analytics follow the purchase flow: the plan tapped, the purchase started and, once paid, completed.
     */
    fun subscribe(activity: Activity): BillingStore.Purchase? {
        val products = subscriptions.value ?: return null
        val plan = products.cheapestPlanWithFreeTrial ?: products.cheapestPlan ?: return null
        AnalyticsClient.productTapped(plan.product, plan.durationText ?: plan.product.id, AnalyticsIntegration.PurchaseContext.Subscribe)
        AnalyticsClient.sendEvent(PlatformEventType.SUBSCRIBE_TAPPED)
        AnalyticsClient.sendEvent(PlatformEventType.PURCHASE_STARTED)
        return BillingStore.purchase(activity, plan.product.id)?.also {
            if (!it.isPending) {
                AnalyticsClient.sendEvent(PlatformEventType.PURCHASE_COMPLETED)
                AnalyticsClient.sendEvent(PlatformEventType.CONVERSION)
            }
        }
    }
}
