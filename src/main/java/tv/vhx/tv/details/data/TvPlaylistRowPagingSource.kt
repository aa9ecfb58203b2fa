/*
 * Paging source that ignores the load parameters and always returns a single page with one
 * playlist row built from the given context.
 */
package tv.vhx.tv.details.data

import androidx.leanback.widget.Row
import androidx.paging.PagingSource
import androidx.paging.PagingState
import tv.vhx.api.models.collection.Collection
import tv.vhx.tv.details.playlist.row.PlaylistRow
import tv.vhx.ui.item.ItemContext

class TvPlaylistRowPagingSource(
    private val playlistContext: ItemContext<Collection>,
) : PagingSource<Int, Row>() {

    override suspend fun load(params: LoadParams<Int>): LoadResult<Int, Row> {
        val playlistRow = PlaylistRow(playlistContext)

        return LoadResult.Page(data = listOf(playlistRow), prevKey = null, nextKey = null)
    }

    /**
     * There is no refresh key, so a refresh loads with a null key, which load ignores anyway.
     */
    override fun getRefreshKey(state: PagingState<Int, Row>): Nothing? {
        return null
    }
}
