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
}
