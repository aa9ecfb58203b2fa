/*
 * Typed screen-view event holding the screen name for parseScreenEvent.
 */
package tv.vhx.api.analytics.models

data class ScreenAnalyticsEvent(val screenName: String) : BasicAnalyticsEvent()
