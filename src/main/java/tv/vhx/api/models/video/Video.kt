package tv.vhx.api.models.video

import com.google.gson.annotations.SerializedName
import com.valrebex.player.ott.models.video.OttVideo
import com.valrebex.player.ott.models.video.metadata.SearchableMetadata
import tv.vhx.api.models.item.ItemThumbnails
import tv.vhx.api.models.live.LiveEvent

/**
 * A video as the OTT API sends it.
 */
data class Video(
    @SerializedName("id") override val id: Long = 0,
    @SerializedName("title") override val title: String? = null,
    @SerializedName("is_free") val isFree: Boolean = false,
    @SerializedName("product_ids") override val productIds: List<Long>? = null,
    @SerializedName("description") val description: String? = null,
    /** The live event a live stream's video belongs to. */
    @SerializedName("live_event") val liveEvent: LiveEvent? = null,
    @SerializedName("thumbnails") val thumbnails: ItemThumbnails? = null,
    @SerializedName("metadata") val metadata: List<SearchableMetadata>? = null,
    /** The series or collection the video belongs to, by name. */
    @SerializedName("parent_name") val parentName: String? = null,
    @SerializedName("duration") val duration: VideoDuration = VideoDuration(),
    @SerializedName("short_description") val shortDescription: String? = null
) : OttVideo

/** A video's length. */
data class VideoDuration(@SerializedName("seconds") val seconds: Long = 0)
