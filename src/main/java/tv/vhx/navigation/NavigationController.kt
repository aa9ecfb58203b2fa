package tv.vhx.navigation

/**
 * Shows the screen a target names; the activity hosting the app's screens implements it.
 */
interface NavigationController {
    fun navigateTo(target: NavigationTarget)
}
