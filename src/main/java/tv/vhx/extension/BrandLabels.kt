package tv.vhx.extension

import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.util.Branded

/** The subscribe action's label for [branded]: start a free trial when it offers one, else subscribe. */
fun getSubscribeLabel(branded: Branded): String = VHXApplication.getString(
    if (branded.freeTrial) R.string.subscription_create_account_button_free_trial else R.string.subscription_subscribe_button
)

/** The sign-up action's label for [branded]: a free brand's account, else as [getSubscribeLabel]. */
fun getSignUpLabel(branded: Branded): String =
    if (branded.isFree()) VHXApplication.getString(R.string.subscription_start_create_account_button_avod) else getSubscribeLabel(branded)
