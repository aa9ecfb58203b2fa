/*
 * Pages a grid's items through a Pager that asks the provider for a new ItemsPagingSource each
 * time paging starts over. It remembers the latest source so getItemsCount can read that source's
 * running count. With isCached the flow is cached in viewModelScope, so collectors after a
 * configuration change share the pages already loaded.
 */
package tv.vhx.tv.itemsgrid

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.PagingData
import androidx.paging.cachedIn
import com.valrebex.player.ott.models.Item
import kotlinx.coroutines.flow.Flow

/**
 * A grid's items, paged from the sources [itemsPagingSourceProvider] makes; kept across
 * configuration changes when [isCached].
 */
class TvItemsGridViewModel(
    private val itemsPagingSourceProvider: () -> ItemsPagingSourceFactory.ItemsPagingSource,
    isCached: Boolean
) : ViewModel() {

    /**
     * Replaced with each new source, so the count starts again from 0 with it; null before the
     * flow is first collected.
     */
    private var source: ItemsPagingSourceFactory.ItemsPagingSource? = null

    val items: Flow<PagingData<Item>> = Pager(PagingConfig(pageSize = ItemsPagingSourceFactory.PAGE_SIZE, enablePlaceholders = false)) {
        itemsPagingSourceProvider().also { source = it }
    }.flow.let { if (isCached) it.cachedIn(viewModelScope) else it }

    /** How many items the current source loaded so far. */
    fun getItemsCount(): Int = source?.itemsCount ?: 0

    class Factory(
        private val itemsPagingSourceProvider: () -> ItemsPagingSourceFactory.ItemsPagingSource,
        private val isCached: Boolean
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = TvItemsGridViewModel(itemsPagingSourceProvider, isCached) as T
    }
}
