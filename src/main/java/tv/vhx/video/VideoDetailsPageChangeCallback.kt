/*
 * Hides the soft keyboard when a pager drag begins and, once scrolling settles, has the fragment
 * remove inactive polls, Q&A and chat tabs and the tab notification icon.
 */
package tv.vhx.video

import android.view.View
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.viewpager2.widget.ViewPager2

internal class VideoDetailsPageChangeCallback(
    private val view: View,
    private val fragment: VideoDetailsFragment
) : ViewPager2.OnPageChangeCallback() {

    override fun onPageScrollStateChanged(state: Int) {
        if (state == ViewPager2.SCROLL_STATE_DRAGGING) {
            ViewCompat.getWindowInsetsController(view)?.hide(WindowInsetsCompat.Type.ime())
        }

        if (state == ViewPager2.SCROLL_STATE_IDLE) {
            // This runs only at IDLE, so this callback removes no pages mid-scroll.
            fragment.removePollsTabIfNotActive()
            fragment.removeQnATabIfNotActive()
            fragment.removeTabNotificationIcon()
            fragment.removeChatTabIfNotActive()
        }
    }

}
