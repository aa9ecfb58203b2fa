package tv.vhx.browse

import androidx.recyclerview.widget.DiffUtil
import tv.vhx.api.models.collection.Collection
import tv.vhx.notifications.NotificationSession

/**
 * A row of the browse screen: a category with its items, or the notification banner.
 */
sealed class BrowseRow {

    /** A category; [itemsSource] is the same for every row of one category, so a reload reaches the shown row. */
    data class CategoryRow(val category: Collection, val itemsSource: BrowseRowItemsSource) : BrowseRow() {

        object ItemCallback : DiffUtil.ItemCallback<CategoryRow>() {
            override fun areItemsTheSame(oldItem: CategoryRow, newItem: CategoryRow) = oldItem.category.id == newItem.category.id

            override fun areContentsTheSame(oldItem: CategoryRow, newItem: CategoryRow) =
                oldItem.category == newItem.category && oldItem.itemsSource === newItem.itemsSource

            /** A changed category whose items come from the same source only reloads its items. */
            override fun getChangePayload(oldItem: CategoryRow, newItem: CategoryRow): Any? =
                "content_change".takeIf { oldItem.itemsSource === newItem.itemsSource }
        }
    }

    data class NotificationRow(val session: NotificationSession?) : BrowseRow()
}
