package tv.vhx.billing

import java.text.NumberFormat
import java.util.Currency

/**
 * The brand's subscription plans as the store quotes them.
 */
data class SubscriptionsBillingProducts(val plans: List<Plan>) {

    /** A plan: its store product and how long one payment lasts ("month", "year"). */
    data class Plan(val product: BillingProduct, val durationText: String?) {
        /** Free-trial days; null without a trial. */
        val trialPeriod: Int?
            get() = product.trialPeriod?.takeIf { it > 0 }

        /** The price in the store's currency, e.g. "$5.99". */
        val price: String
            get() = NumberFormat.getCurrencyInstance().apply {
                product.currencyCode?.let { currency = Currency.getInstance(it) }
            }.format(product.priceValueOrZero)
    }

    val cheapestPlanWithFreeTrial: Plan?
        get() = plans.filter { it.trialPeriod != null }.minByOrNull { it.product.priceValueOrZero }

    val cheapestPlan: Plan?
        get() = plans.minByOrNull { it.product.priceValueOrZero }
}
