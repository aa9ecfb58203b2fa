/*
 * Holds four Compose colors: indicator background, selected and unselected tab text, and row
 * background.
 */
package tv.vhx.lists

import androidx.compose.ui.graphics.Color

data class RoundedCornersTabRowColors (
    val indicatorBackgroundColor: Color,
    val selectedTabTextColor: Color,
    val unselectedTabTextColor: Color,
    val tabRowBackgroundColor: Color,
)
