/*
 * Forwards list-item paging data to the items paging adapter, suspending as long as submitData
 * does.
 */
package tv.vhx.collection

import androidx.paging.PagingData
import tv.vhx.ui.item.listing.ItemsPagingAdapter

internal suspend fun ItemDetailsFragment.submitPagingData(pagingData: PagingData<ItemsPagingAdapter.ListItem>) {
    itemsPagingAdapter.submitData(pagingData)
}
