/*
 * Turns one category's first page into row cells held in a state flow. Collecting [flow] starts a
 * load if no list has arrived yet, and each successful [load] replaces the whole list. Every cell
 * carries a context with the category, its index and the category's total.
 */
package tv.vhx.browse

import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.onStart
import tv.vhx.api.models.ExtraFile
import tv.vhx.api.models.collection.Collection
import tv.vhx.extension.debugLog
import tv.vhx.ui.item.ContextParent
import tv.vhx.ui.item.ItemContext

/**
 * A category row's items: the first page of the category, loaded when the row is first shown and
 * again on [load], followed by a "see more" cell when the category holds more.
 */
class BrowseRowItemsSource(private val category: Collection, private val pageSize: Int = PAGE_SIZE) {

    private val items = MutableStateFlow<List<BrowseRowItem>?>(null)
    private var request: Disposable? = null

    /**
     * A load starts only while no list has arrived yet, and filterNotNull keeps collectors waiting
     * until then. A failed load emits nothing, so collectors keep waiting.
     */
    val flow: Flow<List<BrowseRowItem>> = items.onStart { if (items.value == null) load() }.filterNotNull()

    fun load() {
        // Drops the previous request first, so an older response can't overwrite a newer one.
        request?.dispose()
        request = BrowseApi.items(category.id, page = 1, perPage = pageSize).subscribeBy(
            onSuccess = { (page, total) ->
                items.value = page.mapIndexed { index, item ->
                    val parent = ContextParent.Collection.Category(category.id, category.title, category.isFeatured).apply {
                        itemIndex = index
                        itemsTotal = total
                    }
                    if (item is ExtraFile) BrowseRowItem.ExtraRowItem(ItemContext(item, parent))
                    else BrowseRowItem.RowItem(ItemContext(item, parent))
                } + listOfNotNull(BrowseRowItem.SeeMoreRowItem(category).takeIf { total > page.size })
            },
            onError = { debugLog("Items of category ${category.id} failed to load", it) }
        )
    }

    companion object {
        const val PAGE_SIZE = 10
    }
}
