/*
 * Stacks a vertical RecyclerView and a centred ProgressBar in one FrameLayout and drives both from
 * a State. setState joins the state's details adapter and paging adapter in one ConcatAdapter,
 * details first, and shows the progress bar only while the state is loading. The list's adapter is
 * rebuilt only when either adapter instance changes, so a state that only toggles loading keeps
 * the current list.
 */
package tv.vhx.video

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import tv.vhx.ui.item.listing.ItemDetailsAdapter
import tv.vhx.ui.item.listing.ItemsPagingAdapter

/**
 * An item's content: its details row and its paged items in one list, with a loading indicator.
 */
class ItemContentView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    data class State(
        val adapter: ItemDetailsAdapter?,
        val pagingAdapter: ItemsPagingAdapter? = null,
        val isLoading: Boolean = false
    ) {
        /**
         * The named argument `adapter` does not match this overload's parameter, so the call
         * resolves to the generated copy. Only the details adapter is replaced; the paging adapter
         * and the loading flag are kept.
         */
        fun copy(itemsAdapter: ItemDetailsAdapter?): State = copy(adapter = itemsAdapter)
    }

    val recyclerView = RecyclerView(context).apply {
        id = tv.vhx.R.id.item_content_list
        layoutManager = LinearLayoutManager(context)
        clipToPadding = false
    }

    private val progress = ProgressBar(context).apply { visibility = View.GONE }

    private var state: State? = null

    /**
     * Reads through to the list's own layout manager; the getter assumes one is set, which holds
     * from the LinearLayoutManager given at construction unless it is replaced.
     */
    var layoutManager: RecyclerView.LayoutManager
        get() = recyclerView.layoutManager!!
        set(value) {
            recyclerView.layoutManager = value
        }

    init {
        addView(recyclerView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(progress, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, android.view.Gravity.CENTER))
    }

    /** Shows [state]: its adapters, joined in one list (details first), and whether it is loading. */
    fun setState(state: State) {
        val previous = this.state
        this.state = state
        // Adapters are compared by identity (!==). The same instances keep the current
        // ConcatAdapter. For a first state (previous null), a new one is set as soon as either
        // adapter is non-null.
        if (previous?.adapter !== state.adapter || previous?.pagingAdapter !== state.pagingAdapter) {
            // listOfNotNull drops a missing adapter, so a state with only the details adapter
            // lists just that.
            recyclerView.adapter = ConcatAdapter(listOfNotNull(state.adapter, state.pagingAdapter))
        }
        progress.visibility = if (state.isLoading) View.VISIBLE else View.GONE
    }
}
