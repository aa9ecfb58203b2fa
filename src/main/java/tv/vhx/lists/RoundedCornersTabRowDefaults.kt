/*
 * Builds a RoundedCornersTabRowColors from four colors, each defaulting to a Material 3
 * color-scheme role of the current theme.
 */
package tv.vhx.lists

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

public object RoundedCornersTabRowDefaults {

    @Composable
    public fun colors(
        primary: Color = MaterialTheme.colorScheme.primary,
        onPrimary: Color = MaterialTheme.colorScheme.onPrimary,
        fore: Color = MaterialTheme.colorScheme.onSurface,
        back: Color = MaterialTheme.colorScheme.surface,
    ): RoundedCornersTabRowColors {
        // Arguments are passed by position, so their order must match the constructor's parameter
        // order.
        return RoundedCornersTabRowColors(
            primary,
            onPrimary,
            fore,
            back,
        )
    }
}
