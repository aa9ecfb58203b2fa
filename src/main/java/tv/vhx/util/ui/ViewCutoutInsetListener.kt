package tv.vhx.util.ui

import android.view.View
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat

/**
 * Pads [view] by the display cutout (notch) on top of the padding it had, so its content stays clear of it.
 */
class ViewCutoutInsetListener(private val view: View) : OnApplyWindowInsetsListener {

    private val left = view.paddingLeft
    private val top = view.paddingTop
    private val right = view.paddingRight
    private val bottom = view.paddingBottom

    override fun onApplyWindowInsets(v: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        val cutout = insets.getInsets(WindowInsetsCompat.Type.displayCutout())
        view.setPadding(left + cutout.left, top + cutout.top, right + cutout.right, bottom + cutout.bottom)
        return insets
    }
}
