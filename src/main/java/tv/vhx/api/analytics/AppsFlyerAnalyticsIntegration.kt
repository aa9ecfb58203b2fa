package tv.vhx.api.analytics

import android.content.Context
import com.appsflyer.AppsFlyerLib
import tv.vhx.api.analytics.models.LoginAnalyticsEvent
import tv.vhx.api.analytics.models.PurchaseFlowAnalyticsEvent
import tv.vhx.api.analytics.models.RegisteredAnalyticsEvent
import tv.vhx.api.analytics.models.StartFreeTrialEvent

class AppsFlyerAnalyticsIntegration(
    context: Context,
    appsFlyerKey: String
) : ThirdPartyAnalyticsIntegration<AppsFlyerEvent>(trackingEnabledByDefault = false) {

    private val applicationContext = context.applicationContext

    /**
     * Starts from the base class default, which is false here, so nothing is tracked until
     * setTrackingEnabled(true) is called.
     */
    private var trackingEnabled = super.isTrackingEnabled()

    init {
        AppsFlyerLib.getInstance().init(appsFlyerKey, null, context)
    }

    override fun isTrackingEnabled(): Boolean =
        trackingEnabled

    override fun setTrackingEnabled(value: Boolean) {
        AppsFlyerLib.getInstance()?.run {
            if (!value) {
                if (!isStopped) {
                    stop(true, applicationContext)
                }
            } else {
                // A stopped SDK is first un-stopped with stop(false) before start, since start
                // alone is not relied on to resume it.
                if (isStopped) {
                    stop(false, applicationContext)
                    start(applicationContext)
                } else {
                    start(applicationContext)
                }
            }
        }
        // Cached after the SDK calls so isTrackingEnabled reflects the last requested value even
        // if getInstance() returned null.
        trackingEnabled = value
    }

    override fun parseRegisteredEvent(event: RegisteredAnalyticsEvent): AppsFlyerEvent =
        AppsFlyerEvent("af_complete_registration", mapOf(
            "platform" to platform
        ))

    override fun parseLoginEvent(event: LoginAnalyticsEvent): AppsFlyerEvent =
        AppsFlyerEvent("af_login", mapOf(
            "platform" to platform
        ))

    override fun parseStartFreeTrialEvent(event: StartFreeTrialEvent): AppsFlyerEvent =
        AppsFlyerEvent("af_start_trial", mapOf(
            "platform" to platform
        ))

    override fun parsePurchaseFlowEvent(event: PurchaseFlowAnalyticsEvent): AppsFlyerEvent {
        val inAppEventType = when (event.type) {
            PurchaseFlowAnalyticsEvent.Type.BEGIN_CHECKOUT -> "af_initiated_checkout"
            PurchaseFlowAnalyticsEvent.Type.PURCHASE -> "af_purchase"
            PurchaseFlowAnalyticsEvent.Type.SUBSCRIBE -> "af_subscribe"
            PurchaseFlowAnalyticsEvent.Type.ADD_TO_CART -> "af_add_to_cart"
        }
        val inAppEventParameters = mapOf(
            "af_revenue" to event.price,
            "af_currency" to event.currencyCode,
            "af_description" to event.term.name,
            "af_content_id" to event.productSku,
            "af_content" to event.productTitle,
            "platform" to platform
        )
        return AppsFlyerEvent(inAppEventType, inAppEventParameters)
    }

    override fun track(parsedEvents: List<*>) {
        // Cast holds only if every parsed event came from this class's parse methods, which all
        // return AppsFlyerEvent.
        @Suppress("UNCHECKED_CAST")
        (parsedEvents as List<AppsFlyerEvent>).forEach { event ->
            AppsFlyerLib.getInstance().logEvent(applicationContext, event.name, event.parameters)
        }
    }

    /**
     * Only userId is sent; ssoId, email and name are not passed to AppsFlyer.
     */
    override fun identify(userId: String, ssoId: String?, email: String, name: String) {
        AppsFlyerLib.getInstance().setCustomerUserId(userId)
    }

    /**
     * Clearing the customer user id detaches later events from the previous user.
     */
    override fun reset() {
        AppsFlyerLib.getInstance().setCustomerUserId(null)
    }
}
