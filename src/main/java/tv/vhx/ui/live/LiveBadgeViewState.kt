package tv.vhx.ui.live

import android.text.format.DateFormat
import com.valrebex.player.ott.models.video.LiveStatus
import tv.vhx.VHXApplication
import tv.vhx.api.models.live.LiveInfo

/**
 * The thumbnail badge for the event's state: live, upcoming (with its start when [withSchedule]
 * and it has one), or offline.
 */
fun LiveInfo.toLiveBadgeViewState(withSchedule: Boolean): LiveBadgeState = when (status) {
    LiveStatus.STARTED -> ThumbLiveBadgeState.Live()
    LiveStatus.SCHEDULED -> ThumbLiveBadgeState.Upcoming(
        scheduleDate?.takeIf { withSchedule }?.let { DateFormat.getMediumDateFormat(VHXApplication.context).format(it) }.orEmpty()
    )
    LiveStatus.ENDED, LiveStatus.DISCONNECTED -> ThumbLiveBadgeState.Offline()
}
