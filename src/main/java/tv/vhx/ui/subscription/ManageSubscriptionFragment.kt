/*
 * Shows a settings screen that tells the user where their subscription is managed. When the device
 * matches the store the subscription came from, it makes a button open that store's subscription
 * page. onViewCreated reads the saved subscription source, wires or hides the button, sets the
 * message from the platform's account name, then reports a screen view. Both bound views are
 * nullable, so each step that uses one is skipped when that view is absent from the layout.
 */
package tv.vhx.ui.subscription

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.Screen
import tv.vhx.api.models.SubscriptionPlatform
import tv.vhx.extension.lazyBind
import tv.vhx.extension.onClick
import tv.vhx.util.Device

class ManageSubscriptionFragment : Fragment() {

    private val manageSubscriptionButton: View? by lazyBind(R.id.manage_subscription_button)
    private val manageSubscriptionMessage: TextView? by lazyBind(R.id.manage_subscription_message)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_manage_subscriptions, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Null when no subscription info is stored; that case falls to the else branch and later
        // yields a null account name.
        var platform: String? = VHXApplication.preferences.userSubscriptionInfo?.subscriptionSource

        when (platform) {
            SubscriptionPlatform.ANDROID.platform, SubscriptionPlatform.ANDROID_TV.platform -> {
                // Android subscriptions get the Play link only on devices that are not Fire
                // tablets; otherwise the button is hidden.
                if (!Device.isFireTablet()) {
                    manageSubscriptionButton?.let { view ->
                        setupClickToOpen(view, GOOGLE_PLAY_SUBS_URI)
                    }
                } else {
                    // INVISIBLE keeps the button's space in the layout, unlike GONE.
                    manageSubscriptionButton?.visibility = View.INVISIBLE
                }
            }

            SubscriptionPlatform.FIRE_TABLET.platform, SubscriptionPlatform.FIRE_TV.platform -> {
                if (Device.isFireTablet()) {
                    manageSubscriptionButton?.let { view ->
                        setupClickToOpen(view, AMAZON_STORE_SUBS_URI)
                    }
                } else {
                    manageSubscriptionButton?.visibility = View.INVISIBLE
                }
            }

            else -> {
                manageSubscriptionButton?.visibility = View.INVISIBLE
            }
        }

        // A null or unmatched platform gives a null account name here, which selects the web
        // message below.
        val accountName = SubscriptionPlatform.fromPlatform(platform)?.accountName

        manageSubscriptionMessage?.let {
            setupTextForPlatform(it, accountName)
        }

        AnalyticsClient.sendScreenEvent(Screen.SETTINGS_MANAGE_SUBSCRIPTION)
    }

    private fun setupTextForPlatform(textView: TextView, accountName: String?) {
        val text = when (accountName) {
            // Web, API and null share one generic message; any other account name fills the
            // platform message's format placeholder.
            SubscriptionPlatform.WEB.accountName, SubscriptionPlatform.API.accountName, null -> {
                getString(R.string.settings_manage_subscription_web_message_text)
            }

            else -> {
                getString(R.string.settings_manage_subscription_platforms_message_text).format(accountName)
            }
        }

        textView.text = text
    }

    private fun setupClickToOpen(view: View, uri: String) {
        // The intent is built and started on every click, not when the listener is set.
        view.onClick {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri)))
        }
    }

    companion object {

        const val GOOGLE_PLAY_SUBS_URI = "https://play.google.com/store/account/subscriptions"
        const val AMAZON_STORE_SUBS_URI = "http://www.amazon.com/gp/mas/your-account/myapps/yoursubscriptions"
    }
}
