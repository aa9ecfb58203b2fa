package tv.vhx.ui.item.listing

import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import tv.vhx.ui.item.ItemDetailsView

/**
 * The details row above an item list: one [ItemDetailsView] per state submitted (none hides it).
 */
class ItemDetailsAdapter : ListAdapter<ItemDetailsView.State, ItemDetailsAdapter.ViewHolder>(StateDiff) {

    class ViewHolder(val view: ItemDetailsView) : RecyclerView.ViewHolder(view)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ViewHolder(
        ItemDetailsView(parent.context).apply {
            layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
    )

    override fun onBindViewHolder(holder: ViewHolder, position: Int) = holder.view.setState(getItem(position))

    private object StateDiff : DiffUtil.ItemCallback<ItemDetailsView.State>() {
        // The list holds a single details row, which stays the same row as its state changes.
        override fun areItemsTheSame(oldItem: ItemDetailsView.State, newItem: ItemDetailsView.State) = true
        override fun areContentsTheSame(oldItem: ItemDetailsView.State, newItem: ItemDetailsView.State) = oldItem == newItem
    }
}
