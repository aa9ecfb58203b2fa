package tv.vhx.lists

import androidx.compose.runtime.Composable

/**
 * Holds the tab row preview lambdas as shared instances.
 */
object ComposableSingletonsRoundedCornersTabRow {

    internal val lambda1: @Composable () -> Unit = RoundedCornersTabRowPreview

    internal val lambda2: @Composable () -> Unit = RoundedCornersTabRowSurfacePreview
}
