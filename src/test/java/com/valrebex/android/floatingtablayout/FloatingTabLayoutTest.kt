/*
 * Drives FloatingTabLayout attached inside HomeActivity under Robolectric. The tests check that a
 * tab tap reaches a synced ViewPager2 and onTabSelected, that the tab count is bounded, and where
 * the selector lands for in-range, hidden and out-of-range indices. Selector placement is read by
 * comparing view x positions after letting the main looper run.
 */
package com.valrebex.android.floatingtablayout

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tv.vhx.home.HomeActivity

@RunWith(RobolectricTestRunner::class)
class FloatingTabLayoutTest {

    /**
     * The icon resource doubles as the tab's id.
     */
    private class Tab(override val iconResId: Int) : FloatingTab {
        override val id = iconResId
        override var showNotificationIcon = false
    }

    /**
     * Supplies count blank full-size pages, so the pager has items to move to.
     */
    private class Pages(private val count: Int) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount() = count
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) = Unit
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(
            View(parent.context).apply { layoutParams = ViewGroup.LayoutParams(-1, -1) }
        ) {}
    }

    private val tabs = listOf(
        Tab(R.drawable.ic_player_tab_up_next),
        Tab(R.drawable.ic_player_tab_comment),
        Tab(R.drawable.ic_player_tab_live_chat)
    )

    /**
     * Adding the layout to the content view attaches it, so layout passes and clicks run.
     */
    private fun layoutInActivity(): FloatingTabLayout {
        val activity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        return FloatingTabLayout(activity).also {
            activity.findViewById<ViewGroup>(android.R.id.content).addView(it)
        }
    }

    /** Lets layout and the selector's animation run. */
    private fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    /**
     * The selector sits over a tab when their x positions are equal.
     */
    private fun FloatingTabLayout.x(id: Int) = findViewById<View>(id).x

    @Test
    fun tappingATabMovesThePagerAndFiresOnTabSelected() {
        val layout = layoutInActivity()
        val pager = ViewPager2(layout.context).apply { adapter = Pages(3) }
        (layout.parent as ViewGroup).addView(pager)
        var selections = 0
        layout.onTabSelected = { selections++ }
        layout.syncWith(pager)
        layout.configureTabs(tabs, 0)

        // tab_3 is the third tab, so the pager should move to index 2.
        layout.findViewById<View>(R.id.tab_3).performClick()

        assertEquals(2, pager.currentItem)
        // The setup calls and the tap together fire the callback once.
        assertEquals(1, selections)
    }

    @Test
    fun barIsHiddenWithOneTabAndMoreThanFourTabsAreRefused() {
        val layout = layoutInActivity()
        // A single tab hides the bar; six tabs exceed the limit of four and throw.
        layout.configureTabs(tabs.take(1), 0)
        assertEquals(View.GONE, layout.findViewById<View>(R.id.tab_bar).visibility)
        assertThrows(IllegalArgumentException::class.java) { layout.configureTabs(tabs + tabs, 0) }
    }

    @Test
    fun outOfRangeIndexFallsBackToFirstTabAndHiddenTabsAreSkipped() {
        val layout = layoutInActivity()
        layout.configureTabs(tabs, 0)
        settle()
        layout.selectTabByIndex(2, false)
        settle()
        assertEquals(layout.x(R.id.tab_3), layout.x(R.id.tab_selector))

        layout.selectTabByIndex(3, false) // the fourth tab is hidden
        settle()
        assertEquals(layout.x(R.id.tab_3), layout.x(R.id.tab_selector))

        // Index 9 is outside the three tabs, so the selector goes to tab_1.
        layout.configureTabs(tabs, 9)
        settle()
        assertEquals(layout.x(R.id.tab_1), layout.x(R.id.tab_selector))
    }
}
