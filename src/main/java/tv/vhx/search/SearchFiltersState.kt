/*
 * Holds how many search filters are selected and whether any filters exist.
 */
package tv.vhx.search

data class SearchFiltersState(
    val selectedFiltersCount: Int = 0,
    val hasFilters: Boolean = false,
)
