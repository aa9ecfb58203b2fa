/*
 * Pairs an offline video with its optional ExoPlayer Download and exposes merged state. Each
 * property reads the Download when one is present and otherwise falls back to the video's legacy
 * fields. All values are computed once, at construction.
 */
package tv.vhx.lists.offline

import com.google.android.exoplayer2.offline.Download
import com.valrebex.player.offline.getCompleted
import com.valrebex.player.offline.getFailed
import tv.vhx.api.models.video.DownloadStatus
import tv.vhx.api.models.video.OfflineVideo
import tv.vhx.api.models.video.getProgress

data class OfflineVideoWithDownload(
    val video: OfflineVideo,
    private val download: Download? = null,
    val requirementsNotMet: Int = 0,
) {
    /**
     * Without a download, legacy COMPLETED maps to completed, and stopped, paused or failed map to
     * stopped. Anything else maps to queued.
     */
    val state: Int = download?.state ?: when (video.legacyStatus) {
        DownloadStatus.COMPLETED -> Download.STATE_COMPLETED
        DownloadStatus.STOPPED, DownloadStatus.PAUSED, DownloadStatus.FAILED -> Download.STATE_STOPPED
        else -> Download.STATE_QUEUED
    }

    val percentDownloaded = download?.percentDownloaded?.toInt() ?: video.getProgress()

    val isInTerminalState: Boolean = download?.isTerminalState ?: video.isCompleted

    val bytesDownloaded: Long = download?.bytesDownloaded ?: video.legacyCurrentBytes

    val completed: Boolean = download?.getCompleted() ?: video.isCompleted

    /**
     * With no download, a video is never reported as failed.
     */
    val failed: Boolean = download?.getFailed() ?: false
}
