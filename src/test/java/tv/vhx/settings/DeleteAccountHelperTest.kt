/*
 * Checks DeleteAccountHelper.canDeleteAccount against the subscription info stored in preferences
 * and the device's reported manufacturer and model. Without an enabled subscription, deletion is
 * allowed. With one, deletion is allowed only when the subscription's source matches the kind of
 * device: Android or Android TV by default, and Fire TV or Fire tablet on Amazon devices.
 */
package tv.vhx.settings

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBuild
import tv.vhx.VHXApplication
import tv.vhx.api.models.SubscriptionPlatform
import tv.vhx.api.models.subscription.UserSubscriptionInfo

@RunWith(RobolectricTestRunner::class)
class DeleteAccountHelperTest {

    /**
     * Stores an enabled subscription whose source is the platform's string, or null when no
     * platform is given.
     */
    private fun subscribe(platform: SubscriptionPlatform?) {
        VHXApplication.preferences.userSubscriptionInfo =
            UserSubscriptionInfo(status = UserSubscriptionInfo.STATUS_ENABLED, subscriptionSource = platform?.platform)
    }

    @Test
    fun aNonSubscriberMayDeleteTheAccount() {
        // With nothing stored, deletion is allowed, and a cancelled subscription, even from the
        // web, does not block it.
        assertEquals(true, DeleteAccountHelper.canDeleteAccount())
        VHXApplication.preferences.userSubscriptionInfo = UserSubscriptionInfo(status = "cancelled", subscriptionSource = "web")
        assertEquals(true, DeleteAccountHelper.canDeleteAccount())
    }

    @Test
    fun onAndroidASubscriberMayDeleteOnlyAnAndroidSubscription() {
        // An enabled subscription with no source counts as not deletable.
        mapOf(
            SubscriptionPlatform.ANDROID to true, SubscriptionPlatform.ANDROID_TV to true,
            SubscriptionPlatform.FIRE_TV to false, SubscriptionPlatform.FIRE_TABLET to false,
            SubscriptionPlatform.WEB to false, null to false
        ).forEach { (platform, deletable) ->
            subscribe(platform)
            // The platform is named in the message so that a failure shows which case broke.
            assertEquals("$platform", deletable, DeleteAccountHelper.canDeleteAccount())
        }
    }

    @Test
    fun onFireDevicesASubscriberMayDeleteOnlyAFireSubscription() {
        // Manufacturer Amazon combined with each of two model strings is the Fire case, and both
        // models must give the same answers.
        ShadowBuild.setManufacturer("Amazon")
        listOf("AFTMM", "KFTRWI").forEach { model ->
            ShadowBuild.setModel(model)
            mapOf(
                SubscriptionPlatform.FIRE_TV to true, SubscriptionPlatform.FIRE_TABLET to true,
                SubscriptionPlatform.ANDROID to false, SubscriptionPlatform.ANDROID_TV to false
            ).forEach { (platform, deletable) ->
                subscribe(platform)
                assertEquals("$model $platform", deletable, DeleteAccountHelper.canDeleteAccount())
            }
        }
    }
}
