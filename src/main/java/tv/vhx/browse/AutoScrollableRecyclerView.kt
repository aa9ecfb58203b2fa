package tv.vhx.browse

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * A horizontal list that turns to its next page every [AUTO_SCROLL_INTERVAL_MS] while attached,
 * idle and allowed by the can-scroll provider; a touch restarts the wait. After the last page it
 * goes back to the first. Like a row's strip, it is as tall as its cards.
 */
class AutoScrollableRecyclerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : HorizontalRowList(context, attrs) {

    companion object {
        const val AUTO_SCROLL_INTERVAL_MS = 6_000L

        /** The page the featured carousel shows (or is turning to). */
        var currentPosition: Int = 0
    }

    private var canScroll: () -> Boolean = { false }

    private val autoScroll = object : Runnable {
        override fun run() {
            val count = adapter?.itemCount ?: 0
            if (canScroll() && scrollState == SCROLL_STATE_IDLE && count > 1) {
                val shown = (layoutManager as? LinearLayoutManager)?.findFirstVisibleItemPosition() ?: NO_POSITION
                currentPosition = if (shown == NO_POSITION) 0 else (shown + 1) % count
                smoothScrollToPosition(currentPosition)
            }
            postDelayed(this, AUTO_SCROLL_INTERVAL_MS)
        }
    }

    init {
        addOnScrollListener(object : OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                if (newState != SCROLL_STATE_IDLE) return
                val settled = (layoutManager as? LinearLayoutManager)?.findFirstCompletelyVisibleItemPosition() ?: NO_POSITION
                if (settled != NO_POSITION) currentPosition = settled
            }
        })
    }

    fun setCanScrollProvider(provider: () -> Boolean) {
        canScroll = provider
    }

    private fun restartAutoScroll() {
        removeCallbacks(autoScroll)
        postDelayed(autoScroll, AUTO_SCROLL_INTERVAL_MS)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        restartAutoScroll()
    }

    override fun onDetachedFromWindow() {
        removeCallbacks(autoScroll)
        super.onDetachedFromWindow()
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (ev.actionMasked == MotionEvent.ACTION_DOWN) restartAutoScroll()
        return super.dispatchTouchEvent(ev)
    }
}
