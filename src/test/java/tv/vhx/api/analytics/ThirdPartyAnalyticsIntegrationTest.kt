/*
 * Drives ThirdPartyAnalyticsIntegration through Recorder, a subclass whose parse methods return
 * each event unchanged and whose track keeps them. The assertions therefore show exactly which
 * sink events each platform event is mapped to. Screen and search events travel the app's path
 * through AnalyticsClient, while the other tests call trackEvent directly. Purchase-flow events
 * are built from lastTappedInApp, lastTappedProductTitle and purchaseContext. The
 * sendPurchaseEventOnSubscriptions flag and the product's trial days decide what follows a
 * conversion.
 */
package tv.vhx.api.analytics

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tv.vhx.api.analytics.AnalyticsIntegration.PurchaseContext
import tv.vhx.api.analytics.PlatformEventType.ACCOUNT_CREATED
import tv.vhx.api.analytics.PlatformEventType.AUTHENTICATION
import tv.vhx.api.analytics.PlatformEventType.CONVERSION
import tv.vhx.api.analytics.PlatformEventType.PURCHASE_COMPLETED
import tv.vhx.api.analytics.PlatformEventType.PURCHASE_STARTED
import tv.vhx.api.analytics.PlatformEventType.SCREEN
import tv.vhx.api.analytics.PlatformEventType.SEARCH
import tv.vhx.api.analytics.PlatformEventType.SEARCH_ITEM_SELECTED
import tv.vhx.api.analytics.PlatformEventType.SUBSCRIBE_TAPPED
import tv.vhx.api.analytics.models.AnalyticsPlatformEvent
import tv.vhx.api.analytics.models.BasicAnalyticsEvent
import tv.vhx.api.analytics.models.LoginAnalyticsEvent
import tv.vhx.api.analytics.models.PaymentTerm
import tv.vhx.api.analytics.models.PurchaseFlowAnalyticsEvent
import tv.vhx.api.analytics.models.PurchaseFlowAnalyticsEvent.Type
import tv.vhx.api.analytics.models.RegisteredAnalyticsEvent
import tv.vhx.api.analytics.models.ScreenAnalyticsEvent
import tv.vhx.api.analytics.models.SearchAnalyticsEvent
import tv.vhx.api.analytics.models.StartFreeTrialEvent
import tv.vhx.billing.BillingProduct

@RunWith(RobolectricTestRunner::class)
class ThirdPartyAnalyticsIntegrationTest {

    /** A sink that keeps every event the bridge hands it. */
    private class Recorder(sendPurchaseEventOnSubscriptions: Boolean = true) :
        ThirdPartyAnalyticsIntegration<BasicAnalyticsEvent>(sendPurchaseEventOnSubscriptions) {
        /**
         * Keeps events in the order track receives them; one platform event can add several, as
         * CONVERSION adds two.
         */
        val tracked = mutableListOf<Any?>()
        override fun parseScreenEvent(event: ScreenAnalyticsEvent) = event
        override fun parseSearchEvent(event: SearchAnalyticsEvent) = event
        override fun parseRegisteredEvent(event: RegisteredAnalyticsEvent) = event
        override fun parseLoginEvent(event: LoginAnalyticsEvent) = event
        override fun parsePurchaseFlowEvent(event: PurchaseFlowAnalyticsEvent) = event
        override fun parseStartFreeTrialEvent(event: StartFreeTrialEvent) = event
        override fun track(parsedEvents: List<*>) {
            tracked.addAll(parsedEvents)
        }
    }

    @Test
    fun screensAndSearchesTheAppSendsReachARegisteredSink() {
        // Registers the sink with the process-wide client and keeps a reference to read what it
        // received.
        val sink = Recorder().also(AnalyticsClient::register)
        AnalyticsClient.sendScreenEvent(Screen.BROWSE)
        AnalyticsClient.searchPerformed("cats")
        // A selected search result is sent as well, but it must produce nothing for this sink, so
        // the list ends after the screen and the search.
        AnalyticsClient.sendEvent(
            type = SEARCH_ITEM_SELECTED, itemId = 111, itemType = AnalyticsItemType.Video, itemIndex = 0, listSize = 3
        )
        // Screen.BROWSE reaches the sink under the screen name "Browse".
        assertEquals(listOf(ScreenAnalyticsEvent("Browse"), SearchAnalyticsEvent("cats")), sink.tracked)
    }

    @Test
    fun eachPlatformEventBecomesItsSinkEvents() {
        // Each call builds a fresh Recorder so no events carry over between cases; the event
        // carries a screen name and a query so the SCREEN and SEARCH cases have data to map.
        fun tracked(type: PlatformEventType, sendPurchaseEventOnSubscriptions: Boolean = true, trialDays: Int? = null) =
            Recorder(sendPurchaseEventOnSubscriptions).apply {
                lastTappedInApp = BillingProduct("monthly_subscription", 4.99, "USD", trialDays)
                lastTappedProductTitle = "Monthly"
                trackEvent(AnalyticsPlatformEvent(type.value, screenName = "Browse", searchQuery = "cats"))
            }.tracked
        // The expected purchase event takes its price, currency, id and title from the monthly
        // product set above, and its term, PaymentTerm.monthly, from that product's id.
        fun purchase(type: Type) = PurchaseFlowAnalyticsEvent(type, 4.99, "USD", "monthly_subscription", "Monthly", PaymentTerm.monthly)

        assertEquals(listOf(ScreenAnalyticsEvent("Browse")), tracked(SCREEN))
        assertEquals(listOf(SearchAnalyticsEvent("cats")), tracked(SEARCH))
        assertEquals(listOf(RegisteredAnalyticsEvent), tracked(ACCOUNT_CREATED))
        assertEquals(listOf(LoginAnalyticsEvent), tracked(AUTHENTICATION))
        assertEquals(listOf(purchase(Type.ADD_TO_CART)), tracked(SUBSCRIBE_TAPPED))
        assertEquals(listOf(purchase(Type.BEGIN_CHECKOUT)), tracked(PURCHASE_STARTED))
        assertEquals(listOf(purchase(Type.PURCHASE)), tracked(PURCHASE_COMPLETED))
        // With sendPurchaseEventOnSubscriptions on, a conversion yields SUBSCRIBE followed by
        // PURCHASE, in that order.
        assertEquals(listOf(purchase(Type.SUBSCRIBE), purchase(Type.PURCHASE)), tracked(CONVERSION))
        // With the flag off and a product that has 7 trial days, the second event becomes
        // StartFreeTrialEvent in place of PURCHASE.
        assertEquals(
            listOf(purchase(Type.SUBSCRIBE), StartFreeTrialEvent),
            tracked(CONVERSION, sendPurchaseEventOnSubscriptions = false, trialDays = 7)
        )
        // Item selection has no mapping here, so nothing is tracked.
        assertEquals(emptyList<Any>(), tracked(SEARCH_ITEM_SELECTED))
    }

    @Test
    fun aPurchaseFlowEventNeedsAProductWithAPriceAndAKnownTerm() {
        // runCatching turns a throw from trackEvent into a Result, so each case can check the
        // exception's message or type, or the derived term.
        fun purchase(product: BillingProduct?, context: PurchaseContext? = null) = Recorder().run {
            lastTappedInApp = product
            purchaseContext = context
            runCatching {
                trackEvent(AnalyticsPlatformEvent(PURCHASE_COMPLETED.value))
                (tracked.single() as PurchaseFlowAnalyticsEvent).term
            }
        }

        // The message prints the product's price and currency: no product gives "null null", a
        // zero price counts as missing, and a product built without a currency is rejected as
        // well.
        assertEquals("Missing price: null null", purchase(null).exceptionOrNull()?.message)
        assertEquals("Missing price: 0.0 USD", purchase(BillingProduct("x", 0.0, "USD")).exceptionOrNull()?.message)
        assertEquals("Missing price: 4.99 null", purchase(BillingProduct("x", 4.99)).exceptionOrNull()?.message)
        // A priced product whose id "x" yields no known term fails with IllegalStateException when
        // no purchase context is set.
        assertTrue(purchase(BillingProduct("x", 4.99, "USD")).exceptionOrNull() is IllegalStateException)
        // Rent and Buy contexts both give PaymentTerm.purchase, whatever the product id is.
        assertEquals(PaymentTerm.purchase, purchase(BillingProduct("x", 4.99, "USD"), PurchaseContext.Rent).getOrThrow())
        assertEquals(PaymentTerm.purchase, purchase(BillingProduct("x", 4.99, "USD"), PurchaseContext.Buy).getOrThrow())
        // Without a context, the term comes from the product id: "yearly_subscription" gives
        // yearly.
        assertEquals(PaymentTerm.yearly, purchase(BillingProduct("yearly_subscription", 49.99, "USD")).getOrThrow())
    }
}
