package tv.vhx.api.models.video

/** How much of the legacy download is done, in percent (0 while its size is unknown). */
fun OfflineVideo.getProgress(): Int =
    if (legacyTotalBytes > 0) (legacyCurrentBytes * 100 / legacyTotalBytes).toInt() else 0
