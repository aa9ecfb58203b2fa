/*
 * Forwards analytics events to the AppsFlyer SDK. The parse methods turn each kind of app event
 * into an AppsFlyerEvent holding an in-app event name and a parameter map, and track logs a list
 * of these through the SDK singleton. Tracking starts off disabled; setTrackingEnabled stops or
 * restarts the SDK and records the flag that isTrackingEnabled reports. identify and reset set and
 * clear the customer user ID.
 */
package tv.vhx.api.analytics

import android.content.Context
import com.appsflyer.AFInAppEventParameterName
import com.appsflyer.AFInAppEventType
import com.appsflyer.AppsFlyerLib
import tv.vhx.api.analytics.models.LoginAnalyticsEvent
import tv.vhx.api.analytics.models.PurchaseFlowAnalyticsEvent
import tv.vhx.api.analytics.models.RegisteredAnalyticsEvent
import tv.vhx.api.analytics.models.StartFreeTrialEvent

class AppsFlyerAnalyticsIntegration(
    context: Context,
    appsFlyerKey: String
) : ThirdPartyAnalyticsIntegration<AppsFlyerEvent>(trackingEnabledByDefault = false) {

    /**
     * Keeps the application context so later SDK calls do not hold a shorter-lived context.
     */
    private val applicationContext = context.applicationContext

    /**
     * Seeded once from the base implementation; afterwards only setTrackingEnabled changes it.
     */
    private var trackingEnabled = super.isTrackingEnabled()

    init {
        // Uses the context as passed and no conversion listener.
        AppsFlyerLib.getInstance().init(appsFlyerKey, null, context)
    }

    override fun isTrackingEnabled(): Boolean =
        trackingEnabled

    override fun setTrackingEnabled(value: Boolean) {
        // If getInstance returns null the SDK calls are skipped, but the flag below is still
        // updated.
        AppsFlyerLib.getInstance()?.run {
            if (!value) {
                if (!isStopped) {
                    stop(true, applicationContext)
                }
            } else {
                // A stopped SDK is first un-stopped with stop(false) before start; a running one
                // is simply started again.
                if (isStopped) {
                    stop(false, applicationContext)
                    start(applicationContext)
                } else {
                    start(applicationContext)
                }
            }
        }
        trackingEnabled = value
    }

    override fun parseRegisteredEvent(event: RegisteredAnalyticsEvent): AppsFlyerEvent =
        AppsFlyerEvent(AFInAppEventType.COMPLETE_REGISTRATION, mapOf(
            CUSTOM_PARAM_PLATFORM to platform
        ))

    override fun parseLoginEvent(event: LoginAnalyticsEvent): AppsFlyerEvent =
        AppsFlyerEvent(AFInAppEventType.LOGIN, mapOf(
            CUSTOM_PARAM_PLATFORM to platform
        ))

    override fun parseStartFreeTrialEvent(event: StartFreeTrialEvent): AppsFlyerEvent =
        AppsFlyerEvent(AFInAppEventType.START_TRIAL, mapOf(
            CUSTOM_PARAM_PLATFORM to platform
        ))

    override fun parsePurchaseFlowEvent(event: PurchaseFlowAnalyticsEvent): AppsFlyerEvent {
        // The when covers all four types, so a new Type entry will not compile until it is mapped
        // here.
        val inAppEventType = when (event.type) {
            PurchaseFlowAnalyticsEvent.Type.BEGIN_CHECKOUT -> AFInAppEventType.INITIATED_CHECKOUT
            PurchaseFlowAnalyticsEvent.Type.PURCHASE -> AFInAppEventType.PURCHASE
            PurchaseFlowAnalyticsEvent.Type.SUBSCRIBE -> AFInAppEventType.SUBSCRIBE
            PurchaseFlowAnalyticsEvent.Type.ADD_TO_CART -> AFInAppEventType.ADD_TO_CART
        }
        // Unlike the other parse methods, this one carries price, currency, term name, SKU and
        // title alongside the platform.
        val inAppEventParameters = mapOf(
            AFInAppEventParameterName.REVENUE to event.price,
            AFInAppEventParameterName.CURRENCY to event.currencyCode,
            AFInAppEventParameterName.DESCRIPTION to event.term.name,
            AFInAppEventParameterName.CONTENT_ID to event.productSku,
            AFInAppEventParameterName.CONTENT to event.productTitle,
            CUSTOM_PARAM_PLATFORM to platform
        )
        return AppsFlyerEvent(inAppEventType, inAppEventParameters)
    }

    override fun track(parsedEvents: List<*>) {
        // Assumes every element is an AppsFlyerEvent; any other element fails with
        // ClassCastException inside forEach.
        @Suppress("UNCHECKED_CAST")
        (parsedEvents as List<AppsFlyerEvent>).forEach { event ->
            AppsFlyerLib.getInstance().logEvent(applicationContext, event.name, event.parameters)
        }
    }

    /**
     * Only userId reaches the SDK; ssoId, email and name are ignored.
     */
    override fun identify(userId: String, ssoId: String?, email: String, name: String) {
        AppsFlyerLib.getInstance().setCustomerUserId(userId)
    }

    override fun reset() {
        // Clears the customer user ID that identify set.
        AppsFlyerLib.getInstance().setCustomerUserId(null)
    }
}
