package tv.vhx.tv.home.library

import android.view.ViewGroup
import tv.vhx.R
import tv.vhx.ui.subscription.stepviews.StepFragment

/**
 * The TV library's empty state, a step screen: a title and what will show there.
 */
class TvLibraryEmptyFragment : StepFragment() {

    override fun createContentView(container: ViewGroup) {
        setTitle(R.string.tv_library_empty_text)
        setDescription(R.string.purchases_tab_empty_state_message_text)
    }
}
