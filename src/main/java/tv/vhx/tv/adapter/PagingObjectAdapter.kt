package tv.vhx.tv.adapter

import android.annotation.SuppressLint
import androidx.leanback.widget.ObjectAdapter
import androidx.leanback.widget.Presenter
import androidx.paging.AsyncPagingDataDiffer
import androidx.paging.CombinedLoadStates
import androidx.paging.PagingData
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListUpdateCallback
import kotlinx.coroutines.flow.Flow

/**
 * A Leanback adapter over paged data: [submitData] hands it pages, and reading an item near the end
 * loads the next page.
 */
class PagingObjectAdapter<T : Any>(presenter: Presenter) : ObjectAdapter(presenter) {

    private val differ = AsyncPagingDataDiffer(
        diffCallback = object : DiffUtil.ItemCallback<T>() {
            override fun areItemsTheSame(oldItem: T, newItem: T) = oldItem == newItem
            @SuppressLint("DiffUtilEquals")
            override fun areContentsTheSame(oldItem: T, newItem: T) = oldItem == newItem
        },
        updateCallback = object : ListUpdateCallback {
            override fun onInserted(position: Int, count: Int) = notifyItemRangeInserted(position, count)
            override fun onRemoved(position: Int, count: Int) = notifyItemRangeRemoved(position, count)
            override fun onMoved(fromPosition: Int, toPosition: Int) = notifyItemMoved(fromPosition, toPosition)
            override fun onChanged(position: Int, count: Int, payload: Any?) = notifyItemRangeChanged(position, count, payload)
        }
    )

    /** The items loaded so far (null for placeholders). */
    val items: List<T?>
        get() = differ.snapshot()

    val loadStateFlow: Flow<CombinedLoadStates>
        get() = differ.loadStateFlow

    override fun size(): Int = differ.itemCount

    override fun get(position: Int): Any? = differ.getItem(position)

    /** Shows [pagingData]; suspends while it is the data shown. */
    @Suppress("UNCHECKED_CAST")
    suspend fun submitData(pagingData: PagingData<out T>) = differ.submitData(pagingData as PagingData<T>)
}

/** An adapter whose item type its users name when they read it. */
fun PagingObjectAdapter(presenter: Presenter): PagingObjectAdapter<Any> = PagingObjectAdapter<Any>(presenter)
