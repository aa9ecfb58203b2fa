/*
 * A MaterialButton that takes its text, icon, enabled flag and click handler from a State,
 * together with the view holder and DiffUtil callback that a list of these buttons uses. The
 * callback matches rows by State.id and redraws a row when any field differs, the onClick lambda
 * included.
 */
package tv.vhx.ui.item.action

import android.content.Context
import androidx.annotation.DrawableRes
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import tv.vhx.extension.onClick

/**
 * A call-to-action button (watch, trailer, buy…) drawn from its [State].
 */
class CallToActionButton(context: Context) : MaterialButton(context) {

    /** [id] tells one call to action from another across lists. */
    data class State(
        val id: Int,
        val title: String,
        @DrawableRes val iconResId: Int = 0,
        val enabled: Boolean = true,
        val onClick: () -> Unit = {}
    )

    fun setState(state: State) {
        text = state.title
        // An iconResId of 0, the default, clears the icon.
        setIconResource(state.iconResId)
        isEnabled = state.enabled
        onClick { state.onClick() }
    }
}

class CallToActionViewHolder(val button: CallToActionButton) : RecyclerView.ViewHolder(button)

object CTADiffCallback : DiffUtil.ItemCallback<CallToActionButton.State>() {
    override fun areItemsTheSame(oldItem: CallToActionButton.State, newItem: CallToActionButton.State) = oldItem.id == newItem.id

    override fun areContentsTheSame(oldItem: CallToActionButton.State, newItem: CallToActionButton.State) = oldItem == newItem
}
