package tv.vhx.api.analytics.models

/**
 * Anything the app reports through AnalyticsClient.
 */
interface AnalyticsEvent

/**
 * An event of the app's own platform: [name] is a PlatformEventType value; [screenName] and
 * [searchQuery] belong to screen and search events, [properties] to the item it concerns.
 */
data class AnalyticsPlatformEvent(
    val name: String,
    val screenName: String? = null,
    val searchQuery: String? = null,
    val properties: Map<String, Any?> = emptyMap()
) : AnalyticsEvent

/**
 * A platform event as a third-party sink takes it.
 */
sealed class BasicAnalyticsEvent

object RegisteredAnalyticsEvent : BasicAnalyticsEvent()

object LoginAnalyticsEvent : BasicAnalyticsEvent()

object StartFreeTrialEvent : BasicAnalyticsEvent()

/**
 * How a purchase is paid: once, or as a yearly or monthly subscription.
 */
@Suppress("EnumEntryName")
enum class PaymentTerm { purchase, yearly, monthly }
