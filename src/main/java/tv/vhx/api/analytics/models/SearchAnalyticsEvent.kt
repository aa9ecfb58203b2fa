/*
 * Typed search event holding the query passed to parseSearchEvent.
 */
package tv.vhx.api.analytics.models

data class SearchAnalyticsEvent(val query: String) : BasicAnalyticsEvent()
