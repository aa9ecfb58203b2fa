/*
 * Names the events that AnalyticsClient sends as an AnalyticsPlatformEvent's name, through value.
 * SCREEN and SEARCH are built by its own helpers.
 */
package tv.vhx.api.analytics

/**
 * The names of the platform's events.
 */
enum class PlatformEventType(val value: String) {
    SCREEN("screen"),
    SEARCH("search"),
    SEARCH_ITEM_SELECTED("search_item_selected"),
    ACCOUNT_CREATED("account_created"),
    AUTHENTICATION("authentication"),
    SUBSCRIBE_TAPPED("subscribe_tapped"),
    PURCHASE_STARTED("purchase_started"),
    PURCHASE_COMPLETED("purchase_completed"),
    CONVERSION("conversion")
}
