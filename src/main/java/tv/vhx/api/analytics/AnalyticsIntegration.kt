package tv.vhx.api.analytics

import tv.vhx.api.analytics.models.AnalyticsEvent
import tv.vhx.billing.BillingProduct

/**
 * A sink for the app's analytics events, registered with [AnalyticsClient], which hands it events
 * only while its tracking is enabled. [trackingEnabledByDefault] is the state it starts in.
 */
abstract class AnalyticsIntegration<T>(trackingEnabledByDefault: Boolean = true) {

    private var trackingEnabled = trackingEnabledByDefault

    /** The store product the user last tapped, the title it was shown with and what it was for. */
    var lastTappedInApp: BillingProduct? = null
    var lastTappedProductTitle: String = ""
    var purchaseContext: PurchaseContext? = null

    open fun isTrackingEnabled(): Boolean = trackingEnabled

    open fun setTrackingEnabled(value: Boolean) {
        trackingEnabled = value
    }

    abstract fun trackEvent(event: AnalyticsEvent)

    /** Sends events already in the sink's own form (T). */
    abstract fun track(parsedEvents: List<*>)

    open fun identify(userId: String, ssoId: String?, email: String, name: String) = Unit

    open fun reset() = Unit

    enum class PurchaseContext { Buy, Rent, Subscribe }
}
