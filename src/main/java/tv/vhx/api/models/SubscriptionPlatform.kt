package tv.vhx.api.models

/**
 * Where a subscription was bought, as the API names it in a customer's subscription source.
 */
enum class SubscriptionPlatform(val platform: String) {
    ANDROID("android"),
    ANDROID_TV("android_tv"),
    FIRE_TV("fire_tv"),
    FIRE_TABLET("fire_tablet"),
    WEB("web"),
    API("api")
}
