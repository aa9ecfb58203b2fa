package tv.vhx.collection.viewholders

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import tv.vhx.api.models.live.LiveEvent
import tv.vhx.api.models.video.Video
import tv.vhx.databinding.CollectionItemLayoutBinding
import tv.vhx.ui.item.ItemContext
import tv.vhx.ui.live.ThumbLiveBadgeState

/**
 * A row of an item list (collection_item_layout): title, description and, for an upcoming live
 * event, its badge.
 */
open class VHXListItemHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    private val binding = CollectionItemLayoutBinding.bind(itemView)

    /** What the user did on a row: picked its item, or opened its options. */
    sealed class ListItemAction {
        abstract val itemContext: ItemContext<*>

        data class Selected(override val itemContext: ItemContext<*>) : ListItemAction()
        data class OptionsSelected(override val itemContext: ItemContext<*>) : ListItemAction()
    }

    /** Binds the row and reports taps on it and on its options button to [onAction]. */
    fun bind(itemContext: ItemContext<*>, onAction: (ListItemAction) -> Unit) {
        bind(itemContext)
        itemView.setOnClickListener { onAction(ListItemAction.Selected(itemContext)) }
        binding.collectionItemOptions.setOnClickListener { onAction(ListItemAction.OptionsSelected(itemContext)) }
    }

    fun bind(itemContext: ItemContext<*>) = with(binding) {
        val item = itemContext.item
        itemTitle.text = item.title
        val description = when (item) {
            is Video -> item.description
            is LiveEvent -> item.description
            else -> null
        }
        itemDescription.text = description
        itemDescription.visibility = if (description.isNullOrBlank()) View.GONE else View.VISIBLE
        itemSubtitle.visibility = View.GONE
        collectionItemDuration.visibility = View.GONE
        collectionItemProgress.visibility = View.GONE
        if (item is LiveEvent && item.isUpcoming) {
            liveBadgeView.visibility = View.VISIBLE
            liveBadgeView.state = ThumbLiveBadgeState.Upcoming()
        } else {
            liveBadgeView.visibility = View.GONE
        }
    }
}
