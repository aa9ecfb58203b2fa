/*
 * Reshapes the single-videos paging result for a movie collection into up to two rows: one holding
 * the movie's first video card, and a headed row of extras with the remaining cards. Loading and
 * refresh keys are delegated to the wrapped source, and everything is emitted as one page.
 */
package tv.vhx.tv.details.data

import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.Row
import androidx.paging.PagingSource
import androidx.paging.PagingState
import com.valrebex.player.ott.models.video.OttVideo
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.models.collection.Collection
import tv.vhx.tv.adapter.ItemsRowAdapter
import tv.vhx.tv.presenter.CardPresenter

class TvMovieRowPagingSource(
    val movie: Collection,
) : PagingSource<Int, Row>() {

    private val wrappedSource = TvSingleVideosRowsPagingSource(movie)

    override suspend fun load(params: LoadParams<Int>): LoadResult<Int, Row> = when (val result = wrappedSource.load(params)) {
        is LoadResult.Page -> {
            // Only the first row is used, and if it is not a ListRow the wrapped page passes
            // through unchanged.
            val movieRow = result.data.firstOrNull() as? ListRow

            if (movieRow != null) {
                // The adapter must be an ArrayObjectAdapter, because any other type makes this
                // cast throw.
                val adapter = movieRow.adapter as ArrayObjectAdapter
                val cards = adapter.unmodifiableList<CardPresenter.CardItem>()

                val rowsData = mutableListOf<Row>()

                val videoItem = cards
                    .firstOrNull { it is CardPresenter.CardItem.Item && it.itemContext.item is OttVideo }
                if (videoItem != null) {
                    val videosAdapter = ItemsRowAdapter(CardPresenter.getInstance())
                    videosAdapter.add(videoItem)
                    rowsData += ListRow(0L, null, videosAdapter)
                }

                val headerItem = HeaderItem(
                    1L,
                    VHXApplication.context.getString(R.string.item_details_extra_header_text)
                )
                // For example, cards [trailer, video A, video B] give a row with video A and an
                // extras row with [trailer, video B]. Every card equal to the chosen video is
                // dropped here, and an empty remainder adds no extras row.
                val additionalItems = cards.filter { it != videoItem }.takeIf { it.isNotEmpty() }
                if (additionalItems != null) {
                    val additionalAdapter = ItemsRowAdapter(CardPresenter.getInstance())
                    additionalAdapter.addAll(0, additionalItems)
                    rowsData += ListRow(headerItem, additionalAdapter)
                }

                LoadResult.Page(
                    data = rowsData,
                    prevKey = null,
                    nextKey = null,
                )
            } else {
                result
            }
        }

        is LoadResult.Error, is LoadResult.Invalid -> result
    }

    override fun getRefreshKey(state: PagingState<Int, Row>): Int? {
        return wrappedSource.getRefreshKey(state)
    }
}
