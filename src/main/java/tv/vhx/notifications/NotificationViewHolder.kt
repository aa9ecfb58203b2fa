/*
 * Holds the banner's message view, looked up once so NotificationSession.start can set its text.
 */
package tv.vhx.notifications

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import tv.vhx.R

/**
 * The browse screen's notification banner (notification_view_holder.xml).
 */
class NotificationViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val message: TextView = view.findViewById(R.id.notification_message)
}
