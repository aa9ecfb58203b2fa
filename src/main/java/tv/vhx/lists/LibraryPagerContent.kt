/*
 * Chooses the fragment layout each library pager page shows and hosts it through
 * AndroidViewBinding with the matching inflater object.
 */
package tv.vhx.lists

import androidx.compose.foundation.pager.PagerScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.viewinterop.AndroidViewBinding

internal val LibraryPagerContent: @Composable PagerScope.(page: Int) -> Unit = { page ->
    when (page) {
        0 -> AndroidViewBinding(factory = LibraryMyListInflater)
        1 -> AndroidViewBinding(factory = LibraryOfflineInflater)
        2 -> AndroidViewBinding(factory = LibraryPurchasesInflater)
        else -> { // No-op
        }
    }
}
