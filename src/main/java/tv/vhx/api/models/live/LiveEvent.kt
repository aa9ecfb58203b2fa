package tv.vhx.api.models.live

import com.google.gson.annotations.SerializedName
import com.valrebex.player.ott.models.Item
import tv.vhx.api.models.item.ItemThumbnails
import tv.vhx.api.models.video.Video
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/**
 * A live event as the OTT API sends it.
 */
data class LiveEvent(
    @SerializedName("id") override val id: Long = 0,
    @SerializedName("title") override val title: String? = null,
    @SerializedName("description") val description: String? = null,
    /** When the event starts, in UTC (e.g. 2030-05-01T20:00:00Z); null when it has no schedule. */
    @SerializedName("scheduled_at") val scheduledAt: String? = null,
    @SerializedName("short_description") val shortDescription: String? = null,
    /** started, ended or disconnected once the event has been live; null before. */
    @SerializedName("status") val status: String? = null,
    @SerializedName("thumbnails") val thumbnails: ItemThumbnails? = null,
    /** The event has live chat, Q&A and polls. */
    @SerializedName("include_live_engagement") val includeLiveEngagement: Boolean? = null,
    /** Only customers who may watch it take part in its live engagement. */
    @SerializedName("live_engagement_registration_required") val liveEngagementRegistrationRequired: Boolean? = null,
    /** The video the event streams. */
    @SerializedName("video") val video: Video? = null
) : Item {

    /** True while the event's start lies ahead. */
    val isUpcoming: Boolean
        get() {
            val start = try {
                scheduledAt?.let { SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.parse(it) }
            } catch (e: ParseException) {
                null
            }
            return start != null && start.time > System.currentTimeMillis()
        }
}
