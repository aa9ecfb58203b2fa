package tv.vhx.lists

import android.content.Context
import androidx.core.content.edit
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.Screen

/** The analytics screen a library tab is. */
val ListsPagerAdapter.Tab.screen: Screen
    get() = when (this) {
        ListsPagerAdapter.Tab.MY_LIST -> Screen.MY_LIST
        ListsPagerAdapter.Tab.OFFLINE -> Screen.OFFLINE
        ListsPagerAdapter.Tab.PURCHASES -> Screen.PURCHASES
    }

/** Reports the tab the library opens on, once the view model has chosen one. */
fun LibraryState.trackInitialPage() {
    initialPage?.let(::sendEventForTab)
}

/** Reports the tab at [index] as the screen shown; an index past the tabs reports nothing. */
fun LibraryState.sendEventForTab(index: Int) {
    tabs.getOrNull(index)?.let { AnalyticsClient.sendScreenEvent(it.screen) }
}

/**
 * The badge of the app's Library entry: shown when a download completes (DLManager), until the
 * library is seen.
 */
object LibraryBadge {
    private const val KEY = "library_badge"
    private val prefs get() = VHXApplication.context.getSharedPreferences("library", Context.MODE_PRIVATE)

    val isShown: Boolean get() = prefs.getBoolean(KEY, false)

    fun show() = prefs.edit { putBoolean(KEY, true) }

    internal fun dismiss() = prefs.edit { putBoolean(KEY, false) }
}

/** The library is seen: its badge goes. */
fun dismissBadge() = LibraryBadge.dismiss()
