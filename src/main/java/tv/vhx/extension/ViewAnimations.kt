package tv.vhx.extension

import android.view.View

/** Makes the view visible, fading it in over [duration] ms from transparent if it wasn't shown. */
fun View.fadeIn(duration: Long = 300L) {
    animate().cancel()
    if (visibility != View.VISIBLE) alpha = 0f
    visibility = View.VISIBLE
    animate().alpha(1f).setDuration(duration).start()
}

/** Fades the view out over [duration] ms, then leaves it invisible and calls [endAction]; a view not shown only calls it. */
fun View.fadeOut(duration: Long = 300L, endAction: (() -> Unit)? = null) {
    animate().cancel()
    if (visibility != View.VISIBLE) {
        endAction?.invoke()
        return
    }
    animate().alpha(0f).setDuration(duration).withEndAction {
        visibility = View.INVISIBLE
        endAction?.invoke()
    }.start()
}
