/*
 * Shows downloaded videos by polling. OfflineViewModel's flow fetches the offline video list every
 * second and pairs each video with its download (live from the download manager while running,
 * otherwise from the index) and the unmet requirements; the fragment collects that state while
 * started. Each emission replaces the adapter's list, and the empty message stays hidden while
 * loading. Row icons send stop, resume or remove to DLManager, and the next poll shows the change.
 */
package tv.vhx.lists.offline

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.viewModelScope
import androidx.recyclerview.widget.RecyclerView
import com.google.android.exoplayer2.offline.Download
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.rx2.await
import kotlinx.coroutines.withContext
import tv.vhx.BaseFragment
import tv.vhx.R
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.databinding.OfflineVideoCellBinding
import tv.vhx.extension.debugLog
import tv.vhx.lists.listView
import tv.vhx.util.download.DLManager

/**
 * The Offline page: the videos downloaded or downloading, each with its download's state. The
 * state icon stops a running download or starts it again; cancel deletes a stopped or failed one.
 */
class OfflineFragment : BaseFragment() {

    private val model: OfflineViewModel by viewModels()
    private val adapter = OfflineVideosAdapter()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        listView(inflater, R.string.library_offline_empty, adapter)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        viewLifecycleOwner.lifecycleScope.launch {
            // Collection stops below STARTED and restarts on return, so the flow loses its
            // subscriber while the page is off screen.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                model.state.collect { state ->
                    adapter.videos = state.videos
                    view.findViewById<View>(R.id.library_list_empty).visibility =
                        if (state.isLoading || state.videos.isNotEmpty()) View.GONE else View.VISIBLE
                }
            }
        }
    }
}

/** The offline videos with their downloads, read again every second while the page is shown. */
class OfflineViewModel : ViewModel() {

    /**
     * The loop runs only while collected; WhileSubscribed(5_000) keeps it going 5 seconds after
     * the last collector leaves, so a quick stop and start doesn't restart polling, then cancels
     * it. Until the first success the state is the loading one.
     */
    val state: StateFlow<OfflineListState> = flow {
        while (true) {
            // A failed load is logged and skipped: the last emitted list stays, and the loop tries
            // again after the delay.
            runCatching { load() }
                .onSuccess { emit(OfflineListState(videos = it)) }
                .onFailure { debugLog("Offline videos failed", it) }
            delay(REFRESH_MILLIS)
        }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), OfflineListState(isLoading = true))

    /** Running downloads come from the manager (live progress), the others from its index. */
    private suspend fun load(): List<OfflineVideoWithDownload> {
        val videos = VimeoOTTApiClient.offlineContentApi.offlineVideos().await()
        // Keyed by the request id, a string, hence the toString lookup below.
        val running = DLManager.downloadManager.currentDownloads.associateBy { it.request.id }
        return withContext(Dispatchers.IO) {
            val notMet = DLManager.getNotMetRequirements()
            // A running download wins over the indexed one; for example video 42 looks up
            // running["42"] first, then DLManager.getDownload(42).
            videos.map { OfflineVideoWithDownload(it, running[it.id.toString()] ?: DLManager.getDownload(it.id), notMet) }
        }
    }

    private companion object {
        const val REFRESH_MILLIS = 1_000L
    }
}

private class OfflineVideosAdapter : RecyclerView.Adapter<OfflineVideoViewHolder>() {
    var videos: List<OfflineVideoWithDownload> = emptyList()
        set(value) {
            field = value
            // Lists are replaced whole every second, so every row is rebound.
            notifyDataSetChanged()
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        OfflineVideoViewHolder(OfflineVideoCellBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: OfflineVideoViewHolder, position: Int) {
        val item = videos[position]
        holder.bind(item)
        val id = item.video.id
        // The listener captures the item of this bind, so a tap acts on the state shown at the
        // last poll.
        holder.binding.offlineVideoStateIcon.setOnClickListener {
            when (item.state) {
                // Queued, downloading or restarting stops; stopped or failed starts again; any
                // other state, such as completed, does nothing.
                Download.STATE_QUEUED, Download.STATE_DOWNLOADING, Download.STATE_RESTARTING -> DLManager.stop(id)
                Download.STATE_STOPPED, Download.STATE_FAILED -> DLManager.download(id)
            }
        }
        // Removes the download by video id, whatever its state.
        holder.binding.offlineVideoCancel.setOnClickListener { DLManager.remove(id) }
    }

    override fun getItemCount() = videos.size
}
