package tv.vhx.util

import android.content.Context
import android.widget.Toast
import androidx.annotation.StringRes

/**
 * Short messages at the bottom of the screen.
 */
object ToastHelper {

    /** Shows [messageId]; nothing without a context (a screen already gone). */
    fun showToast(context: Context?, @StringRes messageId: Int) {
        context ?: return
        Toast.makeText(context, messageId, Toast.LENGTH_SHORT).show()
    }
}
