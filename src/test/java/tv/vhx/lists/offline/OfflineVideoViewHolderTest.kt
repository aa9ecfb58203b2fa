/*
 * Binds one OfflineVideoViewHolder to a series of offline items under Robolectric. After each bind
 * it reads back the state text, its colour, the progress bar and the cancel button. Downloads are
 * built from a state, a percent and a byte count, and one legacy item without a download covers
 * the legacy-status path. The same holder is bound again and again, so every assertion also checks
 * that a bind overwrites what the previous bind set.
 */
package tv.vhx.lists.offline

import android.net.Uri
import android.text.format.Formatter
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.offline.Download
import com.google.android.exoplayer2.offline.DownloadProgress
import com.google.android.exoplayer2.offline.DownloadRequest
import com.google.android.exoplayer2.scheduler.Requirements
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.models.video.DownloadStatus
import tv.vhx.api.models.video.OfflineVideo
import tv.vhx.databinding.OfflineVideoCellBinding

@RunWith(RobolectricTestRunner::class)
class OfflineVideoViewHolderTest {

    /**
     * Wrapping the application context in AppTheme lets the cell layout inflate with the app's
     * theme attributes.
     */
    private val context = ContextThemeWrapper(VHXApplication.context, R.style.AppTheme)
    private val holder = OfflineVideoViewHolder(OfflineVideoCellBinding.inflate(LayoutInflater.from(context), null, false))
    private val video = OfflineVideo().apply { id = 301; title = "Paper Boats" }

    /**
     * Builds a download for request id 301 in which only the state and the progress vary. The stop
     * reason is 1 only for a stopped download, and the failure reason is set only for a failed
     * one. This keeps both consistent with the state, which ExoPlayer's Download constructor
     * checks. The content length is left unset.
     */
    private fun download(state: Int, percent: Float = 0f, bytes: Long = 0) = Download(
        DownloadRequest.Builder("301", Uri.EMPTY).build(), state, 0, 0, C.LENGTH_UNSET.toLong(),
        if (state == Download.STATE_STOPPED) 1 else 0,
        if (state == Download.STATE_FAILED) Download.FAILURE_REASON_UNKNOWN else Download.FAILURE_REASON_NONE,
        DownloadProgress().apply { percentDownloaded = percent; bytesDownloaded = bytes }
    )

    /** The row's state text, and whether it shows the progress bar and the cancel button. */
    private fun row(item: OfflineVideoWithDownload): Triple<String, Boolean, Boolean> = with(holder.binding) {
        // The bind has to run first, because the triple is read from the views it has just set.
        holder.bind(item)
        Triple(offlineVideoStateText.text.toString(), offlineVideoProgress.visibility == View.VISIBLE, offlineVideoCancel.visibility == View.VISIBLE)
    }

    @Test
    fun rowFollowsTheDownloadState() {
        // 42.7 percent shows as 42% and sets the bar to 42, so the value is cut toward zero rather
        // than rounded. A downloading row shows the bar but no cancel button.
        assertEquals(Triple("Syncing \u2022 42%", true, false), row(OfflineVideoWithDownload(video, download(Download.STATE_DOWNLOADING, 42.7f))))
        assertEquals(42, holder.binding.offlineVideoProgress.progress)
        // Passing Requirements.NETWORK_UNMETERED as the third argument turns the queued row's text
        // from Queued into Waiting for Wi-Fi.
        assertEquals(Triple("Waiting for Wi-Fi", true, false),
            row(OfflineVideoWithDownload(video, download(Download.STATE_QUEUED), Requirements.NETWORK_UNMETERED)))
        assertEquals(Triple("Queued", true, false), row(OfflineVideoWithDownload(video, download(Download.STATE_QUEUED))))
        assertEquals(Triple("Stopped", true, true), row(OfflineVideoWithDownload(video, download(Download.STATE_STOPPED))))
        // A failed download reads the same as a stopped one, with both the bar and the cancel
        // button showing.
        assertEquals(Triple("Stopped", true, true), row(OfflineVideoWithDownload(video, download(Download.STATE_FAILED))))
        // A row that is not completed, checked here right after the failed one, uses the subtitle
        // colour.
        assertEquals(VHXApplication.getColor(R.color.offline_video_subtitle), holder.binding.offlineVideoStateText.currentTextColor)

        // The expected size comes from the platform formatter, so the check does not depend on how
        // the locale writes 6080 bytes. A completed row hides both the bar and the cancel button.
        val size = Formatter.formatShortFileSize(context, 6080)
        assertEquals(Triple(size, false, false), row(OfflineVideoWithDownload(video, download(Download.STATE_COMPLETED, 100f, 6080))))
        // Completion switches the text to the secondary text colour, so a later bind has to reset
        // the colour it set here.
        assertEquals(VHXApplication.getColor(R.color.theme_secondary_text_color), holder.binding.offlineVideoStateText.currentTextColor)

        // A download from before the download manager: its legacy status and sizes stand in.
        val legacy = OfflineVideo().apply { legacyStatus = DownloadStatus.PAUSED; legacyCurrentBytes = 30; legacyTotalBytes = 120 }
        // With no Download given, the legacy PAUSED status maps to Stopped, with both the bar and
        // the cancel button shown.
        assertEquals(Triple("Stopped", true, true), row(OfflineVideoWithDownload(legacy)))
        // The bar comes from the legacy byte counts: 30 of 120 is 25 percent.
        assertEquals(25, holder.binding.offlineVideoProgress.progress)
    }
}
