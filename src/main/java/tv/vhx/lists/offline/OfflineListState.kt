/*
 * Immutable UI state for the offline list: a loading flag and a list of videos that defaults to
 * empty.
 */
package tv.vhx.lists.offline

data class OfflineListState(
    val isLoading: Boolean = false,
    val videos: List<OfflineVideoWithDownload> = listOf(),
)
