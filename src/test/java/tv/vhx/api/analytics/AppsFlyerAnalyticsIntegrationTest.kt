/*
 * Checks that the AppsFlyer integration, once registered with AnalyticsClient, turns the app's
 * purchase-started event into an SDK in-app event only while tracking is on, and that turning
 * tracking off stops the SDK. Events take the normal app path: AnalyticsClient.sendEvent reaches
 * the registered integration, which builds the SDK event from lastTappedInApp and
 * lastTappedProductTitle. The test sees what the SDK would send by reading the requests it logs
 * through ShadowLog. Order matters: the login event is sent while tracking is still off, so
 * exactly one request may appear afterwards.
 */
package tv.vhx.api.analytics

import com.appsflyer.AppsFlyerLib
import com.google.gson.Gson
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import tv.vhx.R
import tv.vhx.api.analytics.models.AnalyticsPlatformEvent
import tv.vhx.billing.BillingProduct

@RunWith(RobolectricTestRunner::class)
class AppsFlyerAnalyticsIntegrationTest {

    /** The in-app event requests the SDK has built so far (it logs each one before sending it). */
    private fun preparedInAppEvents() = ShadowLog.getLogs()
        .filter { it.tag.startsWith("AppsFlyer") && "INAPP" in it.msg && "preparing data: " in it.msg }
        .map { JsonParser.parseString(it.msg.substringAfter("preparing data: ")).asJsonObject }

    @Test
    fun theSdkGetsThePurchaseFlowOnlyWhileTrackingIsOn() {
        val app = RuntimeEnvironment.getApplication()
        // On a device the app is installed from a store; the SDK reads where from.
        shadowOf(app.packageManager).setInstallSourceInfo(app.packageName, "com.android.vending", "com.android.vending")
        // Debug logging must be on before the integration starts, because the request the test
        // inspects is only visible in the SDK's log lines; without it the wait below runs out and
        // single() fails.
        AppsFlyerLib.getInstance().setDebugLog(true)
        val appsFlyer = AppsFlyerAnalyticsIntegration(app, app.getString(R.string.appsflyer_dev_key))
        AnalyticsClient.register(appsFlyer)
        // The expected request draws its revenue, currency and content id from this product and
        // its content name from the title; the expected description "yearly" matches the term that
        // the shared purchase-flow code derives from this product id.
        appsFlyer.lastTappedInApp = BillingProduct("yearly_subscription", 49.99, "USD")
        appsFlyer.lastTappedProductTitle = "Yearly"

        // Tracking starts off, so the AUTHENTICATION event on the next line must not reach the
        // SDK.
        assertFalse(appsFlyer.isTrackingEnabled())
        AnalyticsClient.sendEvent(AnalyticsPlatformEvent(PlatformEventType.AUTHENTICATION.value))
        appsFlyer.setTrackingEnabled(true)
        assertFalse(AppsFlyerLib.getInstance().isStopped)
        AnalyticsClient.sendEvent(AnalyticsPlatformEvent(PlatformEventType.PURCHASE_STARTED.value))

        // The SDK builds its requests off the test thread, so the test polls for up to ten seconds
        // in 20 ms steps rather than reading once.
        val end = System.currentTimeMillis() + 10_000
        while (preparedInAppEvents().isEmpty() && System.currentTimeMillis() < end) Thread.sleep(20)
        // single() fails if the earlier login event leaked through while tracking was off, or if
        // the purchase event was prepared twice.
        val request = preparedInAppEvents().single()
        assertEquals("af_initiated_checkout", request["eventName"].asString)
        assertEquals(
            mapOf(
                "af_revenue" to 49.99, "af_currency" to "USD", "af_description" to "yearly",
                "af_content_id" to "yearly_subscription", "af_content" to "Yearly", "platform" to "android"
            ),
            Gson().fromJson(request["eventValue"].asString, Map::class.java)
        )

        // Turning tracking off must both stop the SDK and be reflected in the integration's own
        // flag.
        appsFlyer.setTrackingEnabled(false)
        assertTrue(AppsFlyerLib.getInstance().isStopped)
        assertFalse(appsFlyer.isTrackingEnabled())
    }
}
