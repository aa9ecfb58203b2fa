/*
 * Turns each PlaylistRow, when it is bound, into a ListRow over a new paging adapter. It then
 * collects the playlist's items into that adapter in the given scope. The job is kept per row view
 * holder, so unbinding cancels that holder's load. Each bind builds its own adapter; none is
 * shared between rows.
 */
package tv.vhx.tv.details.playlist.row

import androidx.leanback.widget.ListRow
import androidx.leanback.widget.ListRowPresenter
import androidx.leanback.widget.RowPresenter
import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.map
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import tv.vhx.tv.adapter.PagingObjectAdapter
import tv.vhx.tv.itemsgrid.ItemsPagingSourceFactory
import tv.vhx.tv.presenter.CardPresenter
import tv.vhx.ui.item.ContextParent
import tv.vhx.ui.item.ItemContext

/**
 * Shows a [PlaylistRow] as a row of cards: the playlist's items, paged in [scope] while the row is bound.
 */
class PlaylistRowPresenter(private val scope: CoroutineScope) : ListRowPresenter() {

    /**
     * Holds the load job of each bound holder; an entry is removed and cancelled on unbind.
     */
    private val loads = mutableMapOf<RowPresenter.ViewHolder, Job>()

    override fun onBindRowViewHolder(holder: RowPresenter.ViewHolder, item: Any) {
        val playlist = (item as PlaylistRow).playlistContext
        // Each card carries the playlist as its parent context.
        val parent = ContextParent.from(playlist)
        val cards = PagingObjectAdapter<CardPresenter.CardItem>(CardPresenter.getInstance())
        loads[holder] = scope.launch {
            Pager(PagingConfig(pageSize = ItemsPagingSourceFactory.PAGE_SIZE, enablePlaceholders = false)) {
                ItemsPagingSourceFactory(ItemsPagingSourceFactory.ContentType.Collection(playlist.item.id)).create()
            }.flow.collectLatest { page -> cards.submitData(page.map { CardPresenter.CardItem.Item(ItemContext(it, parent)) }) }
        }
        // The superclass receives a plain ListRow over the new adapter, so ListRowPresenter shows
        // these cards as it would any list row.
        super.onBindRowViewHolder(holder, ListRow(item.headerItem, cards))
    }

    override fun onUnbindRowViewHolder(holder: RowPresenter.ViewHolder) {
        // The job is cancelled before the superclass unbinds, so no further pages reach the
        // adapter of a recycled holder.
        loads.remove(holder)?.cancel()
        super.onUnbindRowViewHolder(holder)
    }
}
