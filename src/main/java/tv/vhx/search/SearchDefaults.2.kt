package tv.vhx.search

// having two tabs (videos and series) is currently hard-coded as is the ordering of those tabs (videos first, then series)
// these constants should only be used for checking the current tab value
private const val VIDEOS_TAB_INDEX = 0
/**
 * Tab index of the series tab, compared against the current tab value.
 */
private const val COLLECTIONS_TAB_INDEX = 1
