package tv.vhx.api.models

/**
 * Where a subscription was bought, as the API names it in a customer's subscription source, and the
 * account it is billed to.
 */
enum class SubscriptionPlatform(val platform: String, val accountName: String) {
    ANDROID("android", "Google Play"),
    ANDROID_TV("android_tv", "Google Play"),
    FIRE_TV("fire_tv", "Amazon"),
    FIRE_TABLET("fire_tablet", "Amazon"),
    WEB("web", "Web"),
    API("api", "API");

    companion object {
        fun fromPlatform(platform: String?): SubscriptionPlatform? = values().firstOrNull { it.platform == platform }
    }
}
