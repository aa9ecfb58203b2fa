package tv.vhx.extension

import android.view.View

/** Makes the view visible, fading it in over [duration] ms from transparent if it wasn't shown. */
fun View.fadeIn(duration: Long = 300L) {
    animate().cancel()
    if (visibility != View.VISIBLE) alpha = 0f
    visibility = View.VISIBLE
    animate().alpha(1f).setDuration(duration).start()
}
