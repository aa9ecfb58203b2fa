/*
 * Loads a movie's items page by page from the site API. Each nonempty page becomes one ListRow of
 * item cards, headed by the movie's title and using the page number as the header id. Keys start
 * at 1 and only grow.
 */
package tv.vhx.tv.details.data

import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.Row
import androidx.paging.PagingSource
import androidx.paging.PagingState
import kotlinx.coroutines.rx2.await
import tv.vhx.api.models.collection.Collection
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.tv.adapter.ItemsRowAdapter
import tv.vhx.tv.itemsgrid.ItemsPagingSourceFactory
import tv.vhx.tv.presenter.CardPresenter
import tv.vhx.ui.item.ContextParent
import tv.vhx.ui.item.ItemContext

/**
 * The videos of a movie (or any collection of single videos), a page of them in one row of cards
 * under the collection's title.
 */
class TvSingleVideosRowsPagingSource(private val movie: Collection) : PagingSource<Int, Row>() {

    override suspend fun load(params: LoadParams<Int>): LoadResult<Int, Row> = try {
        // A null key means the first load, so paging starts at page 1.
        val page = params.key ?: 1
        val items = BrandInteractor.siteApiClient.collection(movie.id).items(page).await()
        val parent = ContextParent.from(ItemContext(movie))
        val adapter = ItemsRowAdapter(CardPresenter.getInstance())
        items.forEach { adapter.add(CardPresenter.CardItem.Item(ItemContext(it, parent))) }
        // A full page (size at least PAGE_SIZE) gives nextKey page + 1, and a shorter page gives
        // null, which ends paging. prevKey is always null. An empty page yields no rows.
        LoadResult.Page(
            data = if (items.isEmpty()) emptyList() else listOf<Row>(ListRow(HeaderItem(page.toLong(), movie.title), adapter)),
            prevKey = null,
            nextKey = if (items.size >= ItemsPagingSourceFactory.PAGE_SIZE) page + 1 else null
        )
    } catch (e: Exception) {
        // Any exception, including one rethrown by await, becomes an error result instead of
        // propagating.
        LoadResult.Error(e)
    }

    /**
     * Returning null makes every refresh start again from page 1.
     */
    override fun getRefreshKey(state: PagingState<Int, Row>): Int? = null
}
