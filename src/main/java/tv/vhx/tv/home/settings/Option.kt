/*
 * Models each settings entry as a singleton of a sealed hierarchy, so code can branch over the
 * full set. Most titles come from string resources through the application context, resolved when
 * each object is first used. The two playback entries carry a Preference and use its name as their
 * title. The subscribe and sign-up titles come from branded label helpers.
 */
package tv.vhx.tv.home.settings

import androidx.annotation.StringRes
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.extension.getSignUpLabel
import tv.vhx.extension.getSubscribeLabel
import tv.vhx.util.Branded

sealed class Option(title : String, val preference: Preference<*>? = null) : Settings(title) {

    /**
     * Turns a resource id into text once, so an object's title stays fixed for its lifetime.
     */
    private constructor( @StringRes titleId : Int, preference: Preference<*>? = null ) : this(
        VHXApplication.context.getString( titleId ),
        preference
    )

    object Logout : Option(R.string.settings_option_sign_out_text)
    object DeleteAccount : Option(R.string.settings_option_delete_account_title_text)
    object ContinuousPlayback : Option(Preference.continuousPlayback.name, Preference.continuousPlayback)
    object LoopVideos : Option(Preference.loopVideos.name, Preference.loopVideos)
    object Support : Option(R.string.general_contact_support_text)
    object Diagnostics : Option(R.string.settings_option_diagnostics_title_text)
    object ManageDevices : Option(R.string.general_manage_devices_button)
    object Login : Option(R.string.subscription_sign_in_button)
    object ManageSubscription : Option(R.string.settings_option_manage_subscription_text)
    object CompleteRegistration : Option(R.string.subscription_resume_registration_button)
    object Legal : Option(R.string.settings_option_legal_info_tv_text)
    object PendingPurchase : Option(R.string.subscription_tvod_purchase_pending_button)

    /**
     * This entry resolves the string itself and passes it to the String constructor, which gives
     * the same text the resource-id constructor would.
     */
    object RenewSubscription : Option(VHXApplication.context.getString(R.string.subscription_plans_renew_button_amazon))
    object RestorePurchase : Option(R.string.subscription_restore_button)
    object Subscribe : Option( getSubscribeLabel(Branded) )
    object SignUp : Option( getSignUpLabel(Branded) )
}
