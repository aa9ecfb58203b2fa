package tv.vhx.util.download

import androidx.annotation.DrawableRes
import com.google.android.exoplayer2.database.StandaloneDatabaseProvider
import com.google.android.exoplayer2.offline.DefaultDownloadIndex
import com.google.android.exoplayer2.offline.Download
import com.google.android.exoplayer2.scheduler.Requirements
import tv.vhx.R
import tv.vhx.VHXApplication

/**
 * The videos' downloads, as ExoPlayer's download index on the device keeps them (keyed by video id).
 */
object DLManager {

    /** A video that was never downloaded. */
    const val STATE_NONE = -1

    /** Downloads run on Wi-Fi (an unmetered network) only. */
    private val requirements = Requirements(Requirements.NETWORK_UNMETERED)

    private val downloadIndex by lazy { DefaultDownloadIndex(StandaloneDatabaseProvider(VHXApplication.context)) }

    /** The Requirements flags downloads wait for that the device doesn't meet now (0 when none). */
    fun getNotMetRequirements(): Int = requirements.getNotMetRequirements(VHXApplication.context)

    /** The video's Download.STATE_*, or [STATE_NONE]; reads the database, so call it off the main thread. */
    fun getDownloadState(id: Long): Int = downloadIndex.getDownload(id.toString())?.state ?: STATE_NONE
}

/**
 * The icon for a download in [state] (a Download.STATE_*, null when unknown): waiting for Wi-Fi, in
 * progress, done, or "download"; null while the download is being removed.
 */
@DrawableRes
fun resolveDownloadIconResource(state: Int?, notMetRequirements: Int): Int? = when (state) {
    Download.STATE_QUEUED ->
        if (notMetRequirements and (Requirements.NETWORK or Requirements.NETWORK_UNMETERED) != 0) R.drawable.ic_download_waiting
        else R.drawable.ic_download_stop
    Download.STATE_DOWNLOADING, Download.STATE_RESTARTING -> R.drawable.ic_download_stop
    Download.STATE_COMPLETED -> R.drawable.ic_download_done
    Download.STATE_REMOVING -> null
    else -> R.drawable.ic_download
}
