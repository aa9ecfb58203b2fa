/*
 * Binds one offline-video row in a RecyclerView. It first shows the static metadata (thumbnail,
 * title, collection name) and then the download state (icon, progress bar, cancel button
 * visibility, and a state label with its color). bind is the entry point and splits the work
 * between bindOfflineVideo and bindDownloadState. bindDownloadState takes the unmet-requirements
 * bitmask as a separate argument. The label text and color come from two private resolvers that
 * switch on the ExoPlayer Download state code.
 */
package tv.vhx.lists.offline

import android.text.format.Formatter
import android.view.View
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.exoplayer2.offline.Download
import com.google.android.exoplayer2.scheduler.Requirements
import tv.vhx.R
import tv.vhx.api.models.item.getListThumbnailOrBlank
import tv.vhx.api.models.video.OfflineVideo
import tv.vhx.databinding.OfflineVideoCellBinding
import tv.vhx.util.download.resolveDownloadIconResource
import tv.vhx.util.imaging.ImageHelper
import tv.vhx.util.ui.theme.ThemeManager

class OfflineVideoViewHolder(
    val binding: OfflineVideoCellBinding
) : RecyclerView.ViewHolder(binding.root) {
    fun bind(videoWithDownload: OfflineVideoWithDownload) {
        bindOfflineVideo(videoWithDownload.video)
        bindDownloadState(videoWithDownload, videoWithDownload.requirementsNotMet)
    }

    fun bindOfflineVideo(offlineVideo: OfflineVideo) {
        ImageHelper.load(binding.offlineVideoThumb, offlineVideo.getListThumbnailOrBlank())
        binding.offlineVideoTitle.text = offlineVideo.title
        binding.offlineVideoCollection.text = offlineVideo.parentName
    }

    fun bindDownloadState(videoWithDownload: OfflineVideoWithDownload, notMetRequirements: Int) {
        // A null resource clears the icon, so a recycled row does not keep its previous drawable.
        val iconResource = resolveDownloadIconResource(videoWithDownload.state, notMetRequirements)
        val icon = if (iconResource != null) ContextCompat.getDrawable(itemView.context, iconResource) else null
        binding.offlineVideoStateIcon.setImageDrawable(icon)

        // The progress bar stays visible for every state except completed, including queued and
        // stopped.
        binding.offlineVideoProgress.visibility =
            if (videoWithDownload.state != Download.STATE_COMPLETED) View.VISIBLE else View.GONE
        binding.offlineVideoProgress.setProgress(videoWithDownload.percentDownloaded, true)
        // The cancel button is shown only for failed or stopped downloads.
        binding.offlineVideoCancel.visibility = if (videoWithDownload.failed || videoWithDownload.state == Download.STATE_STOPPED) {
            View.VISIBLE
        } else {
            View.GONE
        }

        binding.offlineVideoStateText.text = resolveStateText(videoWithDownload, notMetRequirements)
        binding.offlineVideoStateText.setTextColor(resolveStateTextColor(videoWithDownload.state))
    }

    private fun resolveStateText(videoWithDownload: OfflineVideoWithDownload, notMetRequirements: Int): String {
        // Either the network or the unmetered-network requirement is not met
        val isWifiOnly = notMetRequirements.and(Requirements.NETWORK or Requirements.NETWORK_UNMETERED) != 0

        return when (videoWithDownload.state) {
            // Removing and restarting are labelled the same way as an active download.
            Download.STATE_REMOVING,
            Download.STATE_RESTARTING,
            Download.STATE_DOWNLOADING -> {
                // A download that was already completed shows only the syncing text. Otherwise the
                // percentage is appended after a bullet, e.g. the syncing text, then " • 42%".
                if (videoWithDownload.completed) {
                    itemView.context.getString(R.string.library_offline_syncing_text)
                } else {
                    itemView.context.getString(R.string.library_offline_syncing_text) + " \u2022 " +
                            "${videoWithDownload.percentDownloaded}%"
                }
            }
            Download.STATE_COMPLETED -> {
                // Completed rows show the downloaded size in short form, e.g. "1.2 MB".
                Formatter.formatShortFileSize(itemView.context, videoWithDownload.bytesDownloaded)
            }
            Download.STATE_QUEUED -> {
                // A queued download that is blocked by a network requirement shows the
                // waiting-for-wifi text. Any other queued download shows the queued text, and
                // every other state falls through to the stopped text.
                if (isWifiOnly) {
                    itemView.context.getString(R.string.library_offline_waiting_wifi_button)
                } else {
                    itemView.context.getString(R.string.library_offline_queued_button)
                }
            }
            else -> itemView.context.getString(R.string.library_offline_stopped_text)
        }
    }

    /**
     * Completed rows use the theme's secondary text color. All other states share one fixed color
     * resource.
     */
    private fun resolveStateTextColor(state: Int): Int {
        return when (state) {
            Download.STATE_COMPLETED -> ThemeManager.getAttributeColor(itemView.context, R.attr.secondaryTextColor)
            else -> ContextCompat.getColor(itemView.context, R.color.offline_video_subtitle)
        }
    }
}
