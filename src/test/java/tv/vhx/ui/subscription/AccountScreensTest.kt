package tv.vhx.ui.subscription

import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import tv.vhx.R
import tv.vhx.StandIns
import tv.vhx.VHXApplication
import tv.vhx.api.models.subscription.UserSubscriptionInfo
import tv.vhx.home.HomeActivity
import tv.vhx.settings.DeleteAccountActivity

@RunWith(RobolectricTestRunner::class)
class AccountScreensTest {

    private val server = StandIns.ottServer()

    /**
     * Three rounds, each advancing the main looper clock by 1 s and awaiting Rx, so work that an
     * earlier round schedules also completes.
     */
    private fun settle() = repeat(3) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        StandIns.awaitRx()
    }

    /** The started app of a signed-in customer, with [menuItem] of its account menu chosen. */
    private fun homeWith(menuItem: Int) = Robolectric.buildActivity(HomeActivity::class.java).setup().get().also {
        settle()
        it.findViewById<Toolbar>(R.id.home_toolbar).menu.performIdentifierAction(menuItem, 0)
        settle()
    }

    @Test
    fun manageSubscriptionLinksTheStoreThatBillsItOnADeviceOfThatStore() {
        StandIns.signIn(server, "alice@example.com", "alice-password")
        val play = "https://play.google.com/store/account/subscriptions"
        val amazon = "http://www.amazon.com/gp/mas/your-account/myapps/yoursubscriptions"
        // Each row holds a manufacturer, a subscription source and the expected store link. Only
        // Google with "android" and Amazon with "fire_tablet" expect a link; a mismatched store or
        // a "web" source expects none.
        for ((device, source, store) in listOf(
            Triple("Google", "android", play), Triple("Google", "fire_tv", null), Triple("Google", "web", null),
            Triple("Amazon", "fire_tablet", amazon), Triple("Amazon", "android_tv", null)
        )) {
            // Set before homeWith starts a new activity, so each screen is built for this
            // manufacturer.
            ShadowBuild.setManufacturer(device)
            VHXApplication.preferences.userSubscriptionInfo = UserSubscriptionInfo("enabled", source)
            val home = homeWith(R.id.account_manage_subscription)
            val button = home.findViewById<View>(R.id.manage_subscription_button)
            button.performClick()
            // nextStartedActivity takes the started intent off the queue, so each iteration sees
            // only its own click; with no store link, nothing starts and the value is null.
            assertEquals("$device $source", store, shadowOf(home).nextStartedActivity?.dataString)
            // Without a link the button is INVISIBLE rather than GONE, so it keeps its space in
            // the layout.
            assertEquals(if (store == null) View.INVISIBLE else View.VISIBLE, button.visibility)
            val web = home.getString(R.string.settings_manage_subscription_web_message_text)
            // The web message text is expected exactly when the source is "web".
            assertEquals(source == "web", home.findViewById<TextView>(R.id.manage_subscription_message).text == web)
        }
    }

    @Test
    fun deletingTheAccountRemovesTheCustomerAndSignsOut() {
        StandIns.signIn(server, "bob@example.com", "bob-password")
        // Choosing the delete item starts DeleteAccountActivity, and its intent is used to build
        // that screen for real.
        val intent = shadowOf(homeWith(R.id.account_delete)).nextStartedActivity
        val screen = Robolectric.buildActivity(DeleteAccountActivity::class.java, intent).setup().get()
        val delete = screen.findViewById<View>(R.id.delete_button)
        // Delete stays disabled until the confirmation field holds "DELETE".
        assertFalse(delete.isEnabled)
        screen.findViewById<EditText>(R.id.confirm_edit_text).setText("DELETE")
        delete.performClick()
        settle()
        assertNull(server.customers().firstOrNull { it["email"].asString == "bob@example.com" })
        assertFalse(VHXApplication.preferences.isLoggedIn)
    }
}
