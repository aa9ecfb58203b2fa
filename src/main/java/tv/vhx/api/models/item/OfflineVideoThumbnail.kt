package tv.vhx.api.models.item

import tv.vhx.api.models.video.OfflineVideo

/** The downloaded video's 16:9 list thumbnail, or "" when it has none. */
fun OfflineVideo.getListThumbnailOrBlank(): String =
    thumbnails_16_9_background_small ?: thumbnails_16_9_background_medium ?: thumbnails_16_9_extraLarge ?: ""
