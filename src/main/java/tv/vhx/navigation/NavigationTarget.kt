package tv.vhx.navigation

import android.content.Intent
import androidx.fragment.app.Fragment

/**
 * Where the app goes next: a screen of its own, or another activity.
 */
sealed class NavigationTarget {

    /** A screen shown in the app's container, put on the back stack under [tag]. */
    data class FragmentTarget(val fragment: Fragment, val tag: String? = null) : NavigationTarget()

    /** An activity started with [intent], e.g. the browser. */
    data class IntentTarget(val intent: Intent) : NavigationTarget()
}

fun Fragment.toNavigationTarget(): NavigationTarget = NavigationTarget.FragmentTarget(this, javaClass.name)
