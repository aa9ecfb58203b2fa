package tv.vhx.dialog

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import tv.vhx.R

/** Tells that the screen's content could not be loaded; "Retry" runs [onRetry]. */
fun Fragment.showCouldNotLoadContentError(onRetry: () -> Unit) {
    val context = context ?: return
    AlertDialog.Builder(context)
        .setMessage(R.string.collection_could_not_load_content)
        .setPositiveButton(R.string.collection_retry) { _, _ -> onRetry() }
        .setNegativeButton(android.R.string.cancel, null)
        .show()
}
