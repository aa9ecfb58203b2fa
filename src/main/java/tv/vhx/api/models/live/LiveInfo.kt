package tv.vhx.api.models.live

import com.valrebex.player.ott.models.video.LiveStatus
import com.valrebex.player.ott.models.video.OttVideo
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import tv.vhx.api.models.video.Video

/**
 * A live event's state: its [status], its start while it is still to come, and its description.
 */
data class LiveInfo(val status: LiveStatus, val scheduleDate: Date?, val description: String?)

/** The event's state; an event without a status is scheduled until its start passes, then over. */
fun LiveEvent.getLiveInfo(): LiveInfo {
    val start = try {
        scheduledAt?.let { SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.parse(it) }
    } catch (e: ParseException) {
        null
    }
    val status = LiveStatus.entries.firstOrNull { it.name.equals(status, ignoreCase = true) }
        ?: if (isUpcoming) LiveStatus.SCHEDULED else LiveStatus.ENDED
    return LiveInfo(status, start?.takeIf { status == LiveStatus.SCHEDULED }, description)
}

/** A live stream's video has its event's state; other videos have none. */
fun OttVideo.getLiveInfo(): LiveInfo? = (this as? Video)?.liveEvent?.getLiveInfo()

@JvmName("getLiveInfoOfVideo")
fun getLiveInfo(video: OttVideo): LiveInfo? = video.getLiveInfo()

@JvmName("getLiveInfoOfEvent")
fun getLiveInfo(liveEvent: LiveEvent): LiveInfo = liveEvent.getLiveInfo()
