package tv.vhx.notifications

import android.view.View

/**
 * A notification the brand shows on the browse screen; [start] puts it in the banner.
 */
class NotificationSession(val message: String) {

    fun start(holder: NotificationViewHolder) {
        holder.message.text = message
        holder.itemView.visibility = View.VISIBLE
    }
}
