/*
 * Exposes the library pager page content and its preview as shared composable lambda values, both
 * pointing at top-level values in this package.
 */
package tv.vhx.lists

import androidx.compose.foundation.pager.PagerScope
import androidx.compose.runtime.Composable

object ComposableSingletonsLibrary {

    internal val pagerContent: @Composable PagerScope.(page: Int) -> Unit = LibraryPagerContent

    internal val preview: @Composable () -> Unit = LibraryPreview
}
