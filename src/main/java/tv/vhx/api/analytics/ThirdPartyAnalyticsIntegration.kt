/*
 * Turns the app's platform analytics events into typed events and sends each through a
 * subclass-specific parse method. trackEvent matches the event name, builds the typed event and
 * calls track. That call dispatches to the matching open parse method and sends any non-null
 * result as a one-item list. Purchase-flow events read the shared lastTappedInApp product, so it
 * must be set before purchase or conversion events arrive.
 */
package tv.vhx.api.analytics

import tv.vhx.VHXApplication
import tv.vhx.api.analytics.models.AnalyticsEvent
import tv.vhx.api.analytics.models.AnalyticsPlatformEvent
import tv.vhx.api.analytics.models.BasicAnalyticsEvent
import tv.vhx.api.analytics.models.LoginAnalyticsEvent
import tv.vhx.api.analytics.models.PaymentTerm
import tv.vhx.api.analytics.models.PurchaseFlowAnalyticsEvent
import tv.vhx.api.analytics.models.RegisteredAnalyticsEvent
import tv.vhx.api.analytics.models.ScreenAnalyticsEvent
import tv.vhx.api.analytics.models.SearchAnalyticsEvent
import tv.vhx.api.analytics.models.StartFreeTrialEvent
import tv.vhx.billing.BillingProduct
import tv.vhx.extension.orZero
import tv.vhx.util.Branded
import tv.vhx.util.Device

/**
 * sendPurchaseEventOnSubscriptions makes a conversion also emit a PURCHASE event;
 * trackingEnabledByDefault is only forwarded to the base class.
 */
abstract class ThirdPartyAnalyticsIntegration<T>(
    val sendPurchaseEventOnSubscriptions: Boolean = true,
    trackingEnabledByDefault: Boolean = true
) : AnalyticsIntegration<T>(trackingEnabledByDefault) {

    companion object {
        const val CUSTOM_PARAM_PLATFORM = "platform"
    }

    /**
     * Computed once on first read; the Fire TV and Fire tablet checks come before the generic TV
     * check, so the first match decides the label.
     */
    protected val platform: String by lazy {
        when {
            Device.isFireTv() -> "fire tv"
            Device.isFireTablet() -> "fire tablet"
            Device.type == Device.Type.TV -> "android tv"
            else -> "android"
        }
    }

    override fun trackEvent(event: AnalyticsEvent) {
        // Events that are not AnalyticsPlatformEvent, or whose name matches none of the branches
        // below, are ignored.
        if (event !is AnalyticsPlatformEvent) return
        when (event.name) {
            // screenName and searchQuery are asserted non-null, so a screen or search event
            // without them throws.
            PlatformEventType.SCREEN.value -> ScreenAnalyticsEvent(event.screenName!!).track()
            PlatformEventType.SEARCH.value -> SearchAnalyticsEvent(event.searchQuery!!).track()
            PlatformEventType.ACCOUNT_CREATED.value -> RegisteredAnalyticsEvent.track()
            PlatformEventType.AUTHENTICATION.value -> LoginAnalyticsEvent.track()
            PlatformEventType.SUBSCRIBE_TAPPED.value -> buildPurchaseFlowEvent(
                PurchaseFlowAnalyticsEvent.Type.ADD_TO_CART
            ).track()
            PlatformEventType.PURCHASE_STARTED.value -> buildPurchaseFlowEvent(
                PurchaseFlowAnalyticsEvent.Type.BEGIN_CHECKOUT
            ).track()
            PlatformEventType.PURCHASE_COMPLETED.value -> buildPurchaseFlowEvent(
                PurchaseFlowAnalyticsEvent.Type.PURCHASE
            ).track()
            // A conversion emits SUBSCRIBE, then PURCHASE when enabled, then a free-trial event if
            // the tapped product's trial period is above zero; an exception while building the
            // first event stops the rest.
            PlatformEventType.CONVERSION.value -> {
                buildPurchaseFlowEvent(PurchaseFlowAnalyticsEvent.Type.SUBSCRIBE).track()
                if (sendPurchaseEventOnSubscriptions) {
                    buildPurchaseFlowEvent(PurchaseFlowAnalyticsEvent.Type.PURCHASE).track()
                }
                lastTappedInApp?.trialPeriod.orZero()
                    .takeIf { trialPeriod -> trialPeriod > 0 }?.run {
                        StartFreeTrialEvent.track()
                    }
            }
        }
    }

    /**
     * Returns without sending when the matching parse method yields null.
     */
    protected fun BasicAnalyticsEvent.track() =
        when (this) {
            is ScreenAnalyticsEvent -> parseScreenEvent(this)
            is SearchAnalyticsEvent -> parseSearchEvent(this)
            is RegisteredAnalyticsEvent -> parseRegisteredEvent(this)
            is LoginAnalyticsEvent -> parseLoginEvent(this)
            is PurchaseFlowAnalyticsEvent -> parsePurchaseFlowEvent(this)
            is StartFreeTrialEvent -> parseStartFreeTrialEvent(this)
        }?.run {
            track(listOf(this))
        }

    protected fun buildPurchaseFlowEvent(
        purchaseFlowEventType: PurchaseFlowAnalyticsEvent.Type
    ): PurchaseFlowAnalyticsEvent {
        // Requires lastTappedInApp with a currency and a price above zero; otherwise it throws,
        // showing a toast first when on the QA server.
        return lastTappedInApp?.run {
            if (currencyCode == null || priceValueOrZero <= 0) {
                if (VHXApplication.isUsingQaServer()) {
                    VHXApplication.showToast("Missing price: $priceValue $currencyCode")
                }
                throw Exception("Missing price: $priceValue $currencyCode")
            }
            PurchaseFlowAnalyticsEvent(
                type = purchaseFlowEventType,
                price = priceValueOrZero,
                currencyCode = currencyCode!!,
                productSku = id,
                productTitle = lastTappedProductTitle,
                term = when (purchaseContext) {
                    // Buy and Rent both map to a one-off purchase term; any other context is
                    // treated as a subscription whose term comes from the product id, e.g. the
                    // monthly subscription id gives PaymentTerm.monthly and an unknown id throws.
                    AnalyticsIntegration.PurchaseContext.Buy -> PaymentTerm.purchase
                    AnalyticsIntegration.PurchaseContext.Rent -> PaymentTerm.purchase
                    else -> when (lastTappedInApp?.id) {
                        Branded.yearlySubscriptionId -> PaymentTerm.yearly
                        Branded.monthlySubscriptionId -> PaymentTerm.monthly
                        else -> throw IllegalStateException("Couldn't deduce the payment term")
                    }
                }
            )
        } ?: run {
            // Reached only when lastTappedInApp is null, since the block above always returns an
            // event or throws.
            if (VHXApplication.isUsingQaServer()) {
                VHXApplication.showToast("Missing price: ${lastTappedInApp?.priceValue} ${lastTappedInApp?.currencyCode}")
            }
            throw Exception("Missing price: ${lastTappedInApp?.priceValue} ${lastTappedInApp?.currencyCode}")
        }
    }

    /**
     * Defaults return null so subclasses override only the events their platform reports.
     */
    open fun parseScreenEvent(event: ScreenAnalyticsEvent): T? = null
    open fun parseSearchEvent(event: SearchAnalyticsEvent): T? = null
    open fun parseRegisteredEvent(event: RegisteredAnalyticsEvent): T? = null
    open fun parseLoginEvent(event: LoginAnalyticsEvent): T? = null
    open fun parsePurchaseFlowEvent(event: PurchaseFlowAnalyticsEvent): T? = null
    open fun parseStartFreeTrialEvent(event: StartFreeTrialEvent): T? = null
}
