package tv.vhx.util.download

import android.content.Context
import android.net.Uri
import androidx.annotation.DrawableRes
import com.google.android.exoplayer2.database.StandaloneDatabaseProvider
import com.google.android.exoplayer2.offline.Download
import com.google.android.exoplayer2.offline.DownloadManager
import com.google.android.exoplayer2.offline.DownloadRequest
import com.google.android.exoplayer2.scheduler.Requirements
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor
import com.google.android.exoplayer2.upstream.cache.SimpleCache
import com.google.gson.annotations.SerializedName
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.subscribeBy
import java.io.File
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.video.OfflineVideo
import tv.vhx.extension.debugLog
import tv.vhx.lists.LibraryBadge

/**
 * The videos' downloads, as ExoPlayer's download manager runs them and its download index on the
 * device keeps them (keyed by video id); the files go to the app's storage, the videos to the
 * offline content database.
 */
object DLManager {

    /** A video that was never downloaded. */
    const val STATE_NONE = -1

    /** The stop reason of a download the customer stopped. */
    private const val STOP_REASON_USER = 1

    /** Downloads run on Wi-Fi (an unmetered network) only. */
    private val requirements = Requirements(Requirements.NETWORK_UNMETERED)

    private var manager: Pair<Context, DownloadManager>? = null

    /** ExoPlayer's download manager of this application (a new application, as a test starts, gets its own). */
    val downloadManager: DownloadManager
        @Synchronized get() {
            val context = VHXApplication.context
            manager?.takeIf { it.first === context }?.let { return it.second }
            val databaseProvider = StandaloneDatabaseProvider(context)
            val cache = SimpleCache(File(context.filesDir, "downloads"), NoOpCacheEvictor(), databaseProvider)
            return DownloadManager(context, databaseProvider, cache, DefaultHttpDataSource.Factory(), Runnable::run).apply {
                requirements = this@DLManager.requirements
                addListener(object : DownloadManager.Listener {
                    override fun onDownloadChanged(downloadManager: DownloadManager, download: Download, finalException: Exception?) {
                        if (download.state == Download.STATE_COMPLETED) LibraryBadge.show()
                    }
                })
                resumeDownloads()
            }.also { manager = context to it }
        }

    /** The Requirements flags downloads wait for that the device doesn't meet now (0 when none). */
    fun getNotMetRequirements(): Int = requirements.getNotMetRequirements(VHXApplication.context)

    /** The video's Download.STATE_*, or [STATE_NONE]; reads the database, so call it off the main thread. */
    fun getDownloadState(id: Long): Int = getDownload(id)?.state ?: STATE_NONE

    /** The video's download as the index last saved it; reads the database, so call it off the main thread. */
    fun getDownload(id: Long): Download? = downloadManager.downloadIndex.getDownload(id.toString())

    /**
     * Lists the video offline and downloads its file, or starts a stopped or failed download again.
     * The server hands out the file only to a customer who may watch the video.
     */
    fun download(videoId: Long) {
        // One request after the other: a zip of two failing requests leaves the second error undeliverable.
        VimeoOTTApiClient.get<VideoInfo>("/videos/$videoId", VideoInfo::class.java).flatMap { info ->
            VimeoOTTApiClient.get<DownloadFile>("/videos/$videoId/download", DownloadFile::class.java).map { file ->
                OfflineVideo().apply {
                    id = videoId
                    title = info.title
                    parentName = info.parentName
                } to file.url
            }
        }
            .flatMap { (video, url) -> VimeoOTTApiClient.offlineContentApi.save(video).toSingleDefault(url) }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onSuccess = { url -> downloadManager.addDownload(DownloadRequest.Builder(videoId.toString(), Uri.parse(url)).build()) },
                onError = {
                    debugLog("Download of video $videoId failed", it)
                    VHXApplication.showToast(R.string.library_offline_download_failed)
                }
            )
    }

    /** Stops the video's download; it stays listed, stopped, until started again or removed. */
    fun stop(videoId: Long) = downloadManager.setStopReason(videoId.toString(), STOP_REASON_USER)

    /** Deletes the video's download, its file and its offline row. */
    fun remove(videoId: Long) {
        downloadManager.removeDownload(videoId.toString())
        VimeoOTTApiClient.offlineContentApi.delete(videoId).subscribeBy(onError = { debugLog("Removing video $videoId failed", it) })
    }

    private class VideoInfo(@SerializedName("title") val title: String?, @SerializedName("parent_name") val parentName: String?)

    private class DownloadFile(@SerializedName("url") val url: String)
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
