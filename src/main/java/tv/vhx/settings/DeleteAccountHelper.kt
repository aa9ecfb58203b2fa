/*
 * Decides whether the current user may delete their account, from the free-app flag, the
 * subscriber status, and whether the subscription platform matches the device family.
 */
package tv.vhx.settings

import tv.vhx.VHXApplication
import tv.vhx.api.models.SubscriptionPlatform
import tv.vhx.controllers.UserController
import tv.vhx.util.Branded
import tv.vhx.util.Device

object DeleteAccountHelper {

    /**
     * 1. Free account -> Yes
     *
     * 2. Non-subscriber -> Yes
     *
     * 3. Subscriber
     * 3.1 FIRE TABLET/FIRE TV -> FIRE TABLET/FIRE TV subscription -> Yes
     * 3.2 Other devices -> Android/Android TV subscription -> Yes
     * 3.3 Any other combination -> No
     */
    fun canDeleteAccount(): Boolean {
        // Branches run in order, so free apps and non-subscribers get true before any subscription
        // data is read.
        return when {
            Branded.isFree() -> true
            UserController.isSubscriber().not() -> true
            else -> {
                val isFireDevice = Device.isFireTablet() || Device.isFireTv()

                var deletable = false
                // Missing subscription info yields null, which matches no platform, so such a
                // subscriber gets false.
                val subscriptionPlatform = VHXApplication.preferences.userSubscriptionInfo?.subscriptionSource
                val isAndroidSubscription = subscriptionPlatform == SubscriptionPlatform.ANDROID.platform ||
                    subscriptionPlatform == SubscriptionPlatform.ANDROID_TV.platform
                val isFireSubscription = subscriptionPlatform == SubscriptionPlatform.FIRE_TV.platform ||
                    subscriptionPlatform == SubscriptionPlatform.FIRE_TABLET.platform

                // For example, a Fire TV with an Android subscription gives false, while a phone
                // with one gives true.
                if (isFireDevice) {
                    deletable = isFireSubscription
                } else {
                    deletable = isAndroidSubscription
                }

                deletable
            }
        }
    }
}
