/*
 * Gives every item the same top and bottom padding, uses horizontalSpacing at the outer ends of
 * the list and uses itemSpacing elsewhere.
 */
package tv.vhx.browse

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

class SpacingItemDecorator(
    val horizontalSpacing: Int,
    val verticalSpacing: Int,
    val itemSpacing: Int,
): RecyclerView.ItemDecoration() {
    override fun getItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State
    ) {
        val position = parent.getChildAdapterPosition(view)

        outRect.top = verticalSpacing
        outRect.bottom = verticalSpacing

        // Neighbouring items each add itemSpacing, so the gap between two items is twice that
        // value. Position 0 is matched first, so a single item gets horizontalSpacing only on its
        // left. NO_POSITION (-1) falls through to else.
        when (position) {
            0 -> {
                outRect.left = horizontalSpacing
                outRect.right = itemSpacing
            }
            state.itemCount-1 -> {
                outRect.left = itemSpacing
                outRect.right = horizontalSpacing
            }
            else -> {
                outRect.left = itemSpacing
                outRect.right = itemSpacing
            }
        }
    }
}
