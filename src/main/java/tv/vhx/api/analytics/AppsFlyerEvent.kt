package tv.vhx.api.analytics

/**
 * An in-app event as AppsFlyer logs it.
 */
data class AppsFlyerEvent(val name: String, val parameters: Map<String, Any>)
