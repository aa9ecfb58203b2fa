/*
 * Exposes the rounded-corner tab row previews as shared composable lambdas; the surface preview
 * itself wraps tabRowPreview.
 */
package tv.vhx.lists

import androidx.compose.runtime.Composable

object ComposableSingletonsRoundedCornersTabRow {

    internal val tabRowPreview: @Composable () -> Unit = RoundedCornersTabRowPreview

    internal val surfacePreview: @Composable () -> Unit = RoundedCornersTabRowSurfacePreview
}
