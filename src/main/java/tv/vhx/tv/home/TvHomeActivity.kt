package tv.vhx.tv.home

import android.os.Bundle
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import tv.vhx.BaseFragment
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.client.remote.AccessApiClient
import tv.vhx.navigation.NavigationController
import tv.vhx.navigation.NavigationTarget
import tv.vhx.ui.access.GateFragment

/**
 * The TV app's launcher activity (LEANBACK_LAUNCHER): the container its Leanback screens are shown
 * in. A signed-out customer who has not chosen to browse sees the start gate first.
 */
open class TvHomeActivity : AppCompatActivity(), NavigationController {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.tv_activity_home)
        when {
            savedInstanceState != null -> Unit
            VHXApplication.preferences.isLoggedIn || VHXApplication.preferences.browsingEnabled -> showHome()
            else -> showGate()
        }
        // Added now, before the screens' own callbacks (added as they start), so theirs run first: the
        // gate's start step chooses browsing, then this leaves the gate to the home.
        onBackPressedDispatcher.addCallback(object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // The screen shown gets back first; the gate's last step leaves to the home once
                // browsing was chosen.
                val screen = currentScreen
                if ((screen as? BaseFragment)?.onBackPressed() == true) {
                    if (screen is GateFragment && (VHXApplication.preferences.isLoggedIn || VHXApplication.preferences.browsingEnabled)) showHome()
                    return
                }
                isEnabled = false
                onBackPressedDispatcher.onBackPressed()
                isEnabled = true
            }
        })
    }

    /** The screen shown in the container. */
    val currentScreen: Fragment?
        get() = supportFragmentManager.findFragmentById(R.id.tv_home_container)

    /** The start gate, until a customer signs in or browsing without an account is chosen. */
    fun showGate() = showRoot(GateFragment())

    /** The TV home: the brand's category rows, the library and the settings; the products the customer holds are read again. */
    fun showHome() = showRoot(TvHomeFragment()).also { AccessApiClient.refreshUnlockedProductIds().onErrorReturnItem(emptySet()).subscribe() }

    private fun showRoot(fragment: Fragment) {
        supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        supportFragmentManager.beginTransaction().replace(R.id.tv_home_container, fragment).commit()
    }

    /** Forgets the signed-in customer and shows the start gate again. */
    fun signOut() {
        VHXApplication.signOut()
        VHXApplication.preferences.browsingEnabled = false
        showGate()
    }

    override fun navigateTo(target: NavigationTarget) {
        when (target) {
            is NavigationTarget.FragmentTarget -> navigateToFragment(target.fragment, target.tag)
            is NavigationTarget.IntentTarget -> startActivity(target.intent)
        }
    }

    /** Shows [fragment] over the current screen, kept hidden (with its view) for back to return to. */
    fun navigateToFragment(fragment: Fragment, tag: String? = null) {
        supportFragmentManager.beginTransaction()
            .apply { currentScreen?.let { hide(it) } }
            .add(R.id.tv_home_container, fragment, tag)
            .addToBackStack(tag)
            .commit()
    }
}
