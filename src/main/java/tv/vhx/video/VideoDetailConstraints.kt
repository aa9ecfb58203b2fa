/*
 * Rebuilds the ConstraintSet of the player container and the info container each time a state is
 * applied. It starts from the container's current constraints and clears both views first, so
 * nothing from the previous state carries over. A width or height of 0 means match-constraint, so
 * each view fills whatever its connections allow. After applying, it toggles the collapsed bar and
 * the player view so they never show together. state keeps the last applied value, which
 * isCollapsed reads.
 */
package tv.vhx.video

import android.content.Context
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import tv.vhx.R

/**
 * Places the player and the details in the screen's container for each [State]: the player on top
 * of the details (EXPANDED), alone over the whole screen (FULL_SCREEN), beside a side panel of
 * details (SIDE_BAR), or as a bar at the bottom (COLLAPSED). [minScreenSize] (px) sizes the side panel.
 */
class VideoDetailConstraints(context: Context, private val minScreenSize: Int) {

    enum class State { EXPANDED, FULL_SCREEN, SIDE_BAR, COLLAPSED }

    private val density = context.resources.displayMetrics.density

    var state: State = State.EXPANDED
        private set

    val isCollapsed: Boolean
        get() = state == State.COLLAPSED

    fun applyConstraints(container: ConstraintLayout, state: State) {
        this.state = state
        val player = R.id.video_player_container
        val info = R.id.video_info_container
        val set = ConstraintSet().apply { clone(container) }
        // Without clearing, a connection from an earlier state, such as the player's END to the
        // info START in SIDE_BAR, would remain alongside the new ones.
        listOf(player, info).forEach { set.clear(it) }
        set.constrainWidth(player, 0)
        set.constrainHeight(player, 0)
        set.constrainWidth(info, 0)
        set.constrainHeight(info, 0)
        set.setVisibility(info, if (state == State.FULL_SCREEN) View.GONE else View.VISIBLE)
        when (state) {
            State.EXPANDED -> {
                set.connect(player, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
                set.connect(player, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START)
                set.connect(player, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)
                // "H,16:9" derives height from width: a 1080 px wide player is about 607 px tall
                // (1080 × 9 / 16).
                set.setDimensionRatio(player, "H,16:9")
                set.connect(info, ConstraintSet.TOP, player, ConstraintSet.BOTTOM)
                set.connect(info, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
                set.connect(info, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START)
                set.connect(info, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)
            }
            State.FULL_SCREEN -> {
                listOf(ConstraintSet.TOP, ConstraintSet.BOTTOM, ConstraintSet.START, ConstraintSet.END)
                    .forEach { set.connect(player, it, ConstraintSet.PARENT_ID, it) }
            }
            State.SIDE_BAR -> {
                // Half of minScreenSize in px: with minScreenSize 1080 the panel is 540 px wide,
                // and the player fills the rest to its left.
                set.constrainWidth(info, minScreenSize / 2)
                listOf(ConstraintSet.TOP, ConstraintSet.BOTTOM, ConstraintSet.END)
                    .forEach { set.connect(info, it, ConstraintSet.PARENT_ID, it) }
                listOf(ConstraintSet.TOP, ConstraintSet.BOTTOM, ConstraintSet.START)
                    .forEach { set.connect(player, it, ConstraintSet.PARENT_ID, it) }
                set.connect(player, ConstraintSet.END, info, ConstraintSet.START)
            }
            State.COLLAPSED -> {
                // 64 dp times density: at density 2.75 the bar is 176 px tall. It is pinned to the
                // bottom and sides with no top connection.
                set.constrainHeight(player, (COLLAPSED_HEIGHT_DP * density).toInt())
                listOf(ConstraintSet.BOTTOM, ConstraintSet.START, ConstraintSet.END)
                    .forEach { set.connect(player, it, ConstraintSet.PARENT_ID, it) }
                // Overrides the VISIBLE set before the when, so in COLLAPSED only the player
                // container remains.
                set.setVisibility(info, View.GONE)
            }
        }
        set.applyTo(container)
        container.findViewById<View>(R.id.collapsed_bar)?.visibility = if (isCollapsed) View.VISIBLE else View.GONE
        // INVISIBLE rather than GONE keeps the player view taking part in layout while the
        // collapsed bar shows instead.
        container.findViewById<View>(R.id.player_view)?.visibility = if (isCollapsed) View.INVISIBLE else View.VISIBLE
    }

    private companion object {
        const val COLLAPSED_HEIGHT_DP = 64
    }
}
