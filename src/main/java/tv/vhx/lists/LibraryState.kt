/*
 * Holds the library's starting page, which may be null, and its tab order.
 */
package tv.vhx.lists

data class LibraryState(
    val initialPage: Int?,
    val tabs: List<ListsPagerAdapter.Tab>,
)
