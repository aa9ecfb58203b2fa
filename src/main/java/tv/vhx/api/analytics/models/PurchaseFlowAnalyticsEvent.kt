/*
 * Purchase-flow event carrying price, currency, product and payment term; Type names the step,
 * from ADD_TO_CART through PURCHASE.
 */
package tv.vhx.api.analytics.models

data class PurchaseFlowAnalyticsEvent(
    val type: Type,
    val price: Double,
    val currencyCode: String,
    val productSku: String,
    val productTitle: String,
    val term: PaymentTerm
) : BasicAnalyticsEvent() {
    enum class Type {
        ADD_TO_CART,
        BEGIN_CHECKOUT,
        SUBSCRIBE,
        PURCHASE
    }
}
