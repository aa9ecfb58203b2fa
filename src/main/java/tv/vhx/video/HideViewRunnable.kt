/*
 * Runnable that hides the given image view by setting it to GONE.
 */
package tv.vhx.video

import android.view.View
import androidx.appcompat.widget.AppCompatImageView

internal class HideViewRunnable(private val view: AppCompatImageView) : Runnable {

    override fun run() {
        view.visibility = View.GONE
    }

}
