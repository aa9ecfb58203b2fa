/*
 * Adapter holding at most one notification item, which is present only while submit has been given
 * a non-null NotificationRow. Binding hands the holder to that row's session to start.
 */
package tv.vhx.browse

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import tv.vhx.R
import tv.vhx.extension.inflate
import tv.vhx.notifications.NotificationViewHolder

internal class NotificationAdapter: RecyclerView.Adapter<NotificationViewHolder>() {
    private var notificationRow: BrowseRow.NotificationRow? = null

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): NotificationViewHolder {
        // The view type is the layout resource id, so it is inflated directly.
        val view = parent.inflate(viewType)

        return NotificationViewHolder(view)
    }

    override fun onBindViewHolder(holder: NotificationViewHolder, position: Int) {
        notificationRow?.session?.start(holder)
    }

    override fun getItemViewType(position: Int): Int {
        return R.layout.notification_view_holder
    }

    override fun getItemCount(): Int {
        return if (notificationRow != null) {
            1
        } else {
            0
        }
    }

    /**
     * Compares the old and new presence of a row and sends the matching single-item change; going
     * from null to null sends nothing. The row is stored after the notify call.
     */
    fun submit(row: BrowseRow.NotificationRow?) {
        val hadNotification = notificationRow != null
        val hasNotification = row != null
        if( hadNotification && !hasNotification ) {
            notifyItemRemoved(0)
        } else if( !hadNotification && hasNotification ) {
            notifyItemInserted(0)
        } else if( hadNotification && hasNotification ) {
            notifyItemChanged(0)
        }
        notificationRow = row
    }
}
