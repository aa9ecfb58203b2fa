package tv.vhx.util

import androidx.annotation.ColorRes
import tv.vhx.R
import tv.vhx.VHXApplication

/**
 * The brand's settings, from res/values/branded.xml and branded_colors.xml.
 */
object Branded {

    /** A free brand sells nothing: every video can be watched without a subscription or purchase. */
    fun isFree(): Boolean = VHXApplication.res.getBoolean(R.bool.branded_is_free)

    /** The store ids of the brand's yearly and monthly subscription plans. */
    val yearlySubscriptionId: String
        get() = VHXApplication.getString(R.string.branded_yearly_subscription_id)

    val monthlySubscriptionId: String
        get() = VHXApplication.getString(R.string.branded_monthly_subscription_id)

    /** The brand's site on the OTT platform. */
    val siteId: Long
        get() = VHXApplication.res.getInteger(R.integer.branded_site_id).toLong()

    @JvmName("siteIdOf")
    fun getSiteId(): Long = siteId

    /** The brand's focus (accent) colour. */
    @ColorRes
    val focusColor: Int = R.color.focusColor

    @JvmName("focusColorOf")
    fun getFocusColor(): Int = focusColor

    /** The brand's name, as the app shows it. */
    val appName: String
        get() = VHXApplication.getString(R.string.app_name)

    /** Sign-up is switched off: the start gate only signs existing customers in. */
    val disableSignUp: Boolean
        get() = VHXApplication.res.getBoolean(R.bool.branded_disable_sign_up)

    /** The start gate offers to restore the store purchases made on this device. */
    val hasRestoreButton: Boolean
        get() = VHXApplication.res.getBoolean(R.bool.branded_has_restore_button)

    /** The brand's subscription starts with a free trial. */
    val freeTrial: Boolean
        get() = VHXApplication.res.getBoolean(R.bool.branded_free_trial)

    /** The colour behind the TV gate's text. */
    fun getTvIasGateTextColor(): Int = VHXApplication.getColor(R.color.branded_tv_ias_gate_text_color)

    fun getTermsOfServiceUrl(): String = VHXApplication.getString(R.string.branded_terms_of_service_url)

    fun getPrivacyPolicyUrl(): String = VHXApplication.getString(R.string.branded_privacy_policy_url)
}
