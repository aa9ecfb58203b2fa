/*
 * Fills the home toolbar's menu with account actions for a signed-in customer and routes their
 * clicks to navigation, a new activity or sign-out.
 */
package tv.vhx.home

import android.content.Intent
import androidx.appcompat.widget.Toolbar
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.settings.DeleteAccountActivity
import tv.vhx.ui.subscription.ManageSubscriptionFragment

/** The toolbar's account entries while a customer is signed in: manage subscription, delete account, sign out. */
internal fun HomeActivity.showAccountMenu(toolbar: Toolbar) {
    // Clearing first stops repeated calls from piling up entries; updateToolbarMenu adds its
    // library and search items after this call.
    toolbar.menu.clear()
    // When signed out, the menu is left empty here and the click listener is not replaced.
    if (!VHXApplication.preferences.isLoggedIn) return
    toolbar.menu.add(0, R.id.account_manage_subscription, 0, R.string.settings_option_manage_subscription_text)
    toolbar.menu.add(0, R.id.account_delete, 0, R.string.settings_option_delete_account_title_text)
    toolbar.menu.add(0, R.id.account_sign_out, 0, R.string.settings_option_sign_out_text)
    toolbar.setOnMenuItemClickListener { item ->
        when (item.itemId) {
            R.id.account_manage_subscription -> navigateToFragment(ManageSubscriptionFragment(), "ManageSubscription")
            R.id.account_delete -> startActivity(Intent(this, DeleteAccountActivity::class.java))
            R.id.account_sign_out -> signOut()
        }
        // Every click that reaches this listener is reported as handled, including ids not matched
        // above.
        true
    }
}
