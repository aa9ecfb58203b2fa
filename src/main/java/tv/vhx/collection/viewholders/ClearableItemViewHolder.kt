package tv.vhx.collection.viewholders

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * A cell that can be emptied, so a recycled one never shows the item it held before.
 */
abstract class ClearableItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    abstract fun clear()
}
