package tv.vhx.dialog

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import tv.vhx.R

/** Tells that the e-mail and password didn't sign in, and offers to reset the password ([onRecoverPassword]). */
fun Fragment.showPasswordRecoveryDialog(onRecoverPassword: () -> Unit) {
    AlertDialog.Builder(context ?: return)
        .setTitle(R.string.subscription_sign_in_failed_title)
        .setMessage(R.string.subscription_sign_in_failed_message)
        .setPositiveButton(R.string.subscription_forgot_password_button) { _, _ -> onRecoverPassword() }
        .setNegativeButton(R.string.subscription_try_again_button, null)
        .show()
}
