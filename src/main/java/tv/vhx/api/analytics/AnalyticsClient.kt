package tv.vhx.api.analytics

import java.util.concurrent.CopyOnWriteArrayList
import timber.log.Timber
import tv.vhx.api.analytics.bigpicture.BigPictureEvent
import tv.vhx.api.analytics.models.AnalyticsEvent
import tv.vhx.api.analytics.models.AnalyticsPlatformEvent
import tv.vhx.billing.BillingProduct
import tv.vhx.ui.item.ContextParent

/**
 * Where the screens send their analytics events: each goes to every registered integration whose
 * tracking is enabled. The app registers them when it starts.
 */
object AnalyticsClient {

    private val integrations = CopyOnWriteArrayList<AnalyticsIntegration<*>>()

    /** Adds [integration], in place of one of the same class registered before. */
    fun register(integration: AnalyticsIntegration<*>) {
        integrations.removeAll { it.javaClass == integration.javaClass }
        integrations += integration
    }

    /** A failing integration is logged and keeps the event from none of the others. */
    fun sendEvent(event: AnalyticsEvent) {
        integrations.filter { it.isTrackingEnabled() }.forEach { integration ->
            try {
                integration.trackEvent(event)
            } catch (e: Exception) {
                logException(e)
            }
        }
    }

    fun sendBigPictureEvent(event: BigPictureEvent) = sendEvent(event)

    /** A platform event that carries nothing but its name. */
    fun sendEvent(type: PlatformEventType) = sendEvent(AnalyticsPlatformEvent(name = type.value))

    /** The store [product] the customer tapped to buy (shown as [title]), which the purchase-flow events report. */
    fun productTapped(product: BillingProduct, title: String, context: AnalyticsIntegration.PurchaseContext) =
        integrations.forEach {
            it.lastTappedInApp = product
            it.lastTappedProductTitle = title
            it.purchaseContext = context
        }

    fun sendScreenEvent(screen: Screen, id: Long? = null, type: AnalyticsItemType? = null, contextParent: ContextParent? = null) =
        sendEvent(
            AnalyticsPlatformEvent(
                name = PlatformEventType.SCREEN.value,
                screenName = screen.segmentValue,
                properties = mapOf(
                    "item_id" to id,
                    "item_type" to type?.value,
                    "parent_id" to contextParent?.id,
                    "parent_type" to contextParent?.type
                )
            )
        )

    fun searchPerformed(query: String) =
        sendEvent(AnalyticsPlatformEvent(name = PlatformEventType.SEARCH.value, searchQuery = query))

    /**
     * An item event in the TV grid's form. Its callers name every argument; the parameters stand in
     * another order than in the form below only so that the two overloads differ in their types.
     */
    fun sendEvent(
        event: PlatformEventType,
        type: AnalyticsItemType,
        id: Long,
        index: Int,
        count: Int,
        videoTitle: String?,
        collectionTitle: String?
    ) = sendEvent(event, id, type, index, count, videoTitle, collectionTitle)

    /** An item event: [itemId] of [itemType], at [itemIndex] of [listSize]. */
    fun sendEvent(
        type: PlatformEventType,
        itemId: Long,
        itemType: AnalyticsItemType,
        itemIndex: Int,
        listSize: Int,
        itemTitle: String? = null,
        collectionTitle: String? = null
    ) = sendEvent(
        AnalyticsPlatformEvent(
            name = type.value,
            properties = mapOf(
                "item_id" to itemId,
                "item_type" to itemType.value,
                "item_index" to itemIndex,
                "list_size" to listSize,
                "item_title" to itemTitle,
                "collection_title" to collectionTitle
            )
        )
    )

    fun logException(throwable: Throwable) {
        Timber.e(throwable)
    }
}
