package tv.vhx.dialog

import android.app.AlertDialog
import android.os.Handler
import android.os.Looper
import androidx.fragment.app.Fragment
import tv.vhx.R

/*
 * The TV app's message dialogs. Each may be asked for from a background thread (an API answer), so
 * it is shown on the main thread, and only while the fragment is still attached.
 */

private fun Fragment.onMainThread(show: (android.content.Context) -> Unit) {
    Handler(Looper.getMainLooper()).post { context?.let(show) }
}

/** Asks to confirm deleting the account: confirm runs [onConfirmDeletion]; cancel or back, [onCancelDeletion]. */
fun Fragment.showTvConfirmAccountDeletionDialog(onConfirmDeletion: () -> Unit, onCancelDeletion: () -> Unit) = onMainThread { context ->
    AlertDialog.Builder(context)
        .setTitle(R.string.tv_delete_account_confirm_title_text)
        .setMessage(R.string.tv_delete_account_confirm_message_text)
        .setPositiveButton(R.string.settings_option_delete_account_title_text) { _, _ -> onConfirmDeletion() }
        .setNegativeButton(R.string.tv_cancel_button) { _, _ -> onCancelDeletion() }
        .setOnCancelListener { onCancelDeletion() }
        .show()
}

/** Tells that the request failed. */
fun Fragment.showTvSomethingWentWrongDialog() = onMainThread { context ->
    AlertDialog.Builder(context)
        .setMessage(R.string.tv_something_went_wrong_text)
        .setPositiveButton(R.string.tv_ok_button, null)
        .show()
}

/** Tells that the account was deleted; [onDismiss] runs when the dialog goes away. */
fun Fragment.showTvAccountDeletedDialog(onDismiss: () -> Unit) = onMainThread { context ->
    AlertDialog.Builder(context)
        .setMessage(R.string.tv_delete_account_deleted_text)
        .setPositiveButton(R.string.tv_ok_button, null)
        .setOnDismissListener { onDismiss() }
        .show()
}
