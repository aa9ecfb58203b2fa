package tv.vhx.billing

/**
 * A product of the app store: a subscription plan or a one-off purchase, priced as the store quotes
 * it; [trialPeriod] is its free trial in days.
 */
data class BillingProduct(
    val id: String,
    val priceValue: Double? = null,
    val currencyCode: String? = null,
    val trialPeriod: Int? = null
) {
    val priceValueOrZero: Double
        get() = priceValue ?: 0.0
}
