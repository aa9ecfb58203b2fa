package com.valrebex.android.floatingtablayout

/**
 * One tab of a [FloatingTabLayout]: its icon, and whether its notification circle shows.
 */
interface FloatingTab {
    val id: Int
    var showNotificationIcon: Boolean
    val iconResId: Int
}
