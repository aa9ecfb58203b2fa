/*
 * Previews the tab row inside a Material Surface, reusing the shared tabRowPreview lambda as its
 * content.
 */
package tv.vhx.lists

import androidx.compose.material.Surface
import androidx.compose.runtime.Composable

internal val RoundedCornersTabRowSurfacePreview: @Composable () -> Unit = {
    Surface(
        content = ComposableSingletonsRoundedCornersTabRow.tabRowPreview,
    )
}
