/*
 * Hosts the Library screen as a Compose view inside a fragment, handing the Library composable its
 * view model and recording the tab the customer picks. The recorded tab is what screen returns, so
 * whatever reads this fragment's screen gets the tab in view.
 */
package tv.vhx.lists

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.fragment.app.viewModels
import tv.vhx.BaseFragment
import tv.vhx.api.analytics.Screen
import tv.vhx.ui.AppTheme

/**
 * The Library screen: the tab row and the pager of the customer's lists (My list, Offline,
 * Purchases), whose pages are this fragment's children.
 */
class LibraryFragment : BaseFragment() {

    private val model: LibraryViewModel by viewModels()

    /**
     * My list until the composable reports a selection.
     */
    private var selectedTab = ListsPagerAdapter.Tab.MY_LIST

    override val screen: Screen
        get() = selectedTab.screen

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        ComposeView(inflater.context).apply {
            // The composition is disposed when the fragment's view lifecycle is destroyed, not
            // when the view leaves its window.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {
                AppTheme {
                    Library(model, Modifier.fillMaxSize(), onTabSelected = { selectedTab = it })
                }
            }
        }

    companion object {
        const val TAG = "library"
    }
}
