/*
 * Previews the rounded-corner tab row with three labels, index 0, an empty lambda and default
 * colors.
 */
package tv.vhx.lists

import androidx.compose.runtime.Composable

internal val RoundedCornersTabRowPreview: @Composable () -> Unit = {
    val items = listOf("My list", "Offline", "Purchased")
    val colors = RoundedCornersTabRowDefaults.colors()
    RoundedCornersTabRow(
        items,
        0,
        { },
        colors = colors,
    )
}
