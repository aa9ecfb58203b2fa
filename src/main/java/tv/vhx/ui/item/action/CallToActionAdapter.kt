/*
 * Displays a list of call-to-action button states in a RecyclerView, each row holding its own
 * CallToActionButton.
 */
package tv.vhx.ui.item.action

import android.view.ViewGroup
import androidx.recyclerview.widget.ListAdapter

class CallToActionAdapter : ListAdapter<CallToActionButton.State, CallToActionViewHolder>(CTADiffCallback) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = CallToActionViewHolder(
        CallToActionButton(parent.context)
    )

    override fun onBindViewHolder(holder: CallToActionViewHolder, position: Int) {
        // Recycled holders keep their button, so each bind replaces its state.
        holder.button.setState(getItem(position))
    }
}
