package tv.vhx

import android.view.View
import androidx.annotation.IdRes
import androidx.fragment.app.Fragment
import tv.vhx.api.analytics.Screen
import tv.vhx.home.HomeActivity

/**
 * Base of the app's screens: what the hosting activity asks of them.
 */
abstract class BaseFragment : Fragment() {

    /** The analytics screen this fragment is, if any. */
    open val screen: Screen? = null

    val homeActivity: HomeActivity?
        get() = activity as? HomeActivity

    @JvmName("homeActivityOf")
    fun getHomeActivity(): HomeActivity? = homeActivity

    fun <T : View> findViewById(@IdRes id: Int): T? = view?.findViewById(id)

    /** Back was pressed while this screen shows; true when the screen handled it. */
    open fun onBackPressed(): Boolean = false

    /** The app came back to the foreground while this screen shows. */
    open fun onEnteredForeground() = Unit

    /** The home tab bar's height changed. */
    open fun onTabBarHeightChanged() = Unit
}
