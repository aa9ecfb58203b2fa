package com.valrebex.player.offline

import com.google.android.exoplayer2.offline.Download

/** The whole file is on the device, though the download may be in another state now (e.g. being removed). */
fun Download.getCompleted(): Boolean =
    state == Download.STATE_COMPLETED || (contentLength > 0 && bytesDownloaded >= contentLength)

fun Download.getFailed(): Boolean = state == Download.STATE_FAILED
