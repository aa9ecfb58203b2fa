/*
 * Watches a RecyclerView's scrolling and reports holders in two ways. During each scroll event,
 * every visible holder whose shown area falls below the threshold is passed to onLowVisibleArea,
 * so the same holder can be reported many times while it moves. When scrolling stops, the
 * completely visible holder with the smallest holderSelector score is passed to onSettled. The
 * default selector scores by distance from the list centre, so settling picks the most central
 * item.
 */
package tv.vhx.browse

import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.ViewHolder
import kotlin.math.abs
import tv.vhx.extension.findCompletelyVisiblePositions
import tv.vhx.extension.findVisiblePositions
import tv.vhx.extension.getVisibleAreaPercentage

class HolderAreaVisibilityScrollListener(
    private val visibleAreaThresholdPercentage: Int = 70,
    private val onLowVisibleArea: (ViewHolder) -> Unit,
    private val onSettled: (ViewHolder?) -> Unit,
    private val holderSelector: (RecyclerView, ViewHolder) -> Float = CentralHolderSelector,
) : RecyclerView.OnScrollListener() {
    companion object {
        // Horizontal distance between the centers of the list and the item
        val CentralHolderSelector: (RecyclerView, ViewHolder) -> Float = { rv, vh ->
            // Item x is in the list's own coordinates, so the list centre is taken there too.
            val rvCenterHorizontal = rv.width / 2f
            val vhCenterHorizontal = vh.itemView.x + vh.itemView.width / 2

            abs(rvCenterHorizontal -vhCenterHorizontal)
        }
    }

    override fun onScrollStateChanged(rv: RecyclerView, newState: Int) {
        when (newState) {
            RecyclerView.SCROLL_STATE_IDLE -> {
                // Positions without an attached holder are dropped by mapNotNull, so onSettled
                // receives null when no fully visible holder is found.
                onSettled(rv
                    .findCompletelyVisiblePositions()
                    .mapNotNull {
                        rv.findViewHolderForAdapterPosition(it)
                    }
                    .minByOrNull { viewHolder ->
                        holderSelector(rv, viewHolder)
                    }
                )
            }
        }
    }

    override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
        rv
            .findVisiblePositions()
            .mapNotNull { rv.findViewHolderForAdapterPosition(it) }
            .forEach { holder ->
                val visibleAreaPercent = holder
                    .itemView
                    .getVisibleAreaPercentage()
                    .toInt()

                // The percentage is truncated before the comparison, so 69.9% becomes 69 and
                // counts as low against the default of 70.
                if (visibleAreaPercent < visibleAreaThresholdPercentage) {
                    onLowVisibleArea(holder)
                }
            }
    }
}
