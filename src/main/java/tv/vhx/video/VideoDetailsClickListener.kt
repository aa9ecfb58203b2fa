/*
 * Handles a tab click by hiding the floating button, switching the fragment to its side layout,
 * then selecting that tab in the pager 800 ms later.
 */
package tv.vhx.video

import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import tv.vhx.util.Device

internal class VideoDetailsClickListener(
    private val clickTarget: View,
    private val delayMillis: Long,
    private val fragment: VideoDetailsFragment,
    private val tab: VideoDetailTab,
    private val floatingButton: AppCompatImageView
) : View.OnClickListener {

    override fun onClick(view: View) {
        if (Device.isMobile) {
            // Mobile devices ignore repeat taps for delayMillis.
            clickTarget.isClickable = false
            clickTarget.postDelayed({ clickTarget.isClickable = true }, delayMillis)
        }
        (fragment._detailsBinding?.viewPager?.adapter as? VideoPagerAdapter)?.let { adapter ->
            val index = adapter.currentList.indexOf(tab)

            floatingButton.visibility = View.GONE

            fragment.enterSideLayout()
            floatingButton.postDelayed({
                // The binding is read again when the delay ends, so nothing happens if it was
                // cleared meanwhile.
                fragment._detailsBinding?.viewPager?.setCurrentItem(index, false)
            }, 800)
        }
    }

}
