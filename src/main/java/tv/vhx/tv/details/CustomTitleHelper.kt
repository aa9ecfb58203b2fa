/*
 * Title helper for Leanback browse frames that supplies its own focus-search listener, so focus
 * leaving the title view downward or forward goes to the scene root.
 */
package tv.vhx.tv.details

import android.view.View
import android.view.ViewGroup
import androidx.core.view.ViewCompat
import androidx.leanback.widget.BrowseFrameLayout
import androidx.leanback.widget.TitleHelper

class CustomTitleHelper(root: ViewGroup, titleView: View) : TitleHelper(root, titleView) {

    private val focusSearchListener = BrowseFrameLayout.OnFocusSearchListener { focused, direction ->
        if (focused === this.titleView || direction != View.FOCUS_UP) {
            // Forward is left in right-to-left layouts and right otherwise.
            val forward = if (ViewCompat.getLayoutDirection(focused) == ViewCompat.LAYOUT_DIRECTION_RTL) {
                View.FOCUS_LEFT
            } else {
                View.FOCUS_RIGHT
            }

            if (this.titleView?.hasFocus() == true && (direction == View.FOCUS_DOWN || direction == forward)) {
                // pretend focus is given to scene rather than title view
                return@OnFocusSearchListener sceneRoot
            }
        } else {
            // Moving up from outside the title returns null, so the frame's default focus search
            // picks the target.
            return@OnFocusSearchListener null
        }

        null
    }

    override fun getOnFocusSearchListener(): BrowseFrameLayout.OnFocusSearchListener {
        return focusSearchListener
    }

}
