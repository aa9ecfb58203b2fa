/*
 * Renders a library preview that starts on page 0 with my list, offline and purchases tabs.
 */
package tv.vhx.lists

import androidx.compose.runtime.Composable

internal val LibraryPreview: @Composable () -> Unit = {
    val state = LibraryState(
        initialPage = 0,
        tabs = listOf(ListsPagerAdapter.Tab.MY_LIST, ListsPagerAdapter.Tab.OFFLINE, ListsPagerAdapter.Tab.PURCHASES)
    )
    Library(state)
}
