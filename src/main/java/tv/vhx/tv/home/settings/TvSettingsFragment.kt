package tv.vhx.tv.home.settings

import android.view.ViewGroup
import android.widget.LinearLayout
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.controllers.UserController
import tv.vhx.settings.DeleteAccountHelper
import tv.vhx.tv.home.TvDeleteAccountDialog
import tv.vhx.tv.home.TvHomeActivity
import tv.vhx.ui.subscription.TvIasActionView
import tv.vhx.ui.subscription.stepviews.StepFragment
import tv.vhx.ui.subscription.ManageSubscriptionFragment
import tv.vhx.util.Branded

/**
 * The TV settings screen, a step screen: a TV button per option the customer has ([options]).
 */
class TvSettingsFragment : StepFragment() {

    override fun createContentView(container: ViewGroup) {
        setTitle(R.string.settings_title_text)
        val list = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        options().forEach { option ->
            list.addView(TvIasActionView(requireContext()).apply {
                title = label(option)
                setOnClickListener {
                    onOptionSelected(option)
                    title = label(option)
                }
            })
        }
        container.addView(list)
    }

    /** A playback setting shows whether it is on. */
    private fun label(option: Option): String = option.preference?.let { preference ->
        val on = preference.value == true
        "${option.title}: ${VHXApplication.getString(if (on) R.string.tv_setting_on_text else R.string.tv_setting_off_text)}"
    } ?: option.title

    private fun onOptionSelected(option: Option) {
        val activity = activity as? TvHomeActivity ?: return
        when (option) {
            Option.Logout -> activity.signOut()
            Option.DeleteAccount -> TvDeleteAccountDialog().show(parentFragmentManager, TvDeleteAccountDialog::class.java.name)
            Option.ContinuousPlayback -> Preference.continuousPlayback.run { value = !value }
            Option.LoopVideos -> Preference.loopVideos.run { value = !value }
            Option.ManageSubscription -> activity.navigateToFragment(ManageSubscriptionFragment())
            Option.Login, Option.Subscribe, Option.SignUp, Option.RestorePurchase, Option.PendingPurchase, Option.CompleteRegistration -> activity.showGate()
            // The brand's addresses, listed as the TV gate's disclaimer lists its links.
            Option.Support -> description = "${option.title}: ${getString(R.string.branded_support_url)}"
            Option.Legal -> description = "${getString(R.string.general_terms_of_service_text)}: ${Branded.getTermsOfServiceUrl()}\n" +
                "${getString(R.string.general_privacy_policy_text)}: ${Branded.getPrivacyPolicyUrl()}"
            else -> Unit
        }
    }

    companion object {
        /**
         * The options for the customer's state. Signed in: manage the subscription (subscriber) or
         * subscribe, the playback settings, sign out, and delete the account where
         * [DeleteAccountHelper] allows it. Signed out: the pending purchase or registration a stored
         * receipt awaits, sign in, sign up or subscribe (unless the brand disables sign-up) and
         * restore (where the brand has it). Then support and legal information.
         */
        fun options(): List<Option> = buildList {
            if (VHXApplication.preferences.isLoggedIn) {
                if (UserController.isSubscriber()) add(Option.ManageSubscription) else if (!Branded.isFree()) add(Option.Subscribe)
                add(Option.ContinuousPlayback)
                add(Option.LoopVideos)
                add(Option.Logout)
                if (DeleteAccountHelper.canDeleteAccount()) add(Option.DeleteAccount)
            } else {
                val receipt = VHXApplication.preferences.getUnsentReceiptData()
                when {
                    receipt?.isPending == true -> add(Option.PendingPurchase)
                    receipt != null -> add(Option.CompleteRegistration)
                }
                add(Option.Login)
                if (!Branded.disableSignUp) add(if (Branded.isFree()) Option.SignUp else Option.Subscribe)
                if (Branded.hasRestoreButton) add(Option.RestorePurchase)
            }
            add(Option.Support)
            add(Option.Legal)
        }
    }
}
