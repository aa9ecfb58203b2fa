/*
 * Holds a tab's left offset and its width, both in Dp.
 */
package tv.vhx.lists

import androidx.compose.ui.unit.Dp

public data class TabPosition(val left: Dp, val width: Dp)
