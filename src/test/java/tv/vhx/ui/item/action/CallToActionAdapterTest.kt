/*
 * Checks through Robolectric that CallToActionAdapter, shown in a RecyclerView inside a started
 * HomeActivity, makes one CallToActionButton per submitted state, with its label, enabled flag and
 * click action. It also checks that a later list reuses the view of an unchanged state. Each
 * submission runs the main looper until the list commits, so buttons are read only afterwards.
 */
package tv.vhx.ui.item.action

import android.os.Looper
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tv.vhx.home.HomeActivity

@RunWith(RobolectricTestRunner::class)
class CallToActionAdapterTest {

    @Test
    fun oneButtonPerStateAndOnlyChangedStatesAreRebound() {
        val activity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        val adapter = CallToActionAdapter()
        val list = RecyclerView(activity).apply { layoutManager = LinearLayoutManager(activity); this.adapter = adapter }
        activity.findViewById<ViewGroup>(android.R.id.content).addView(list, ViewGroup.LayoutParams(-1, -1))
        // Idles the main looper until the submitList commit callback runs, for at most 5 s, then
        // once more so the layout after the commit happens too; otherwise the buttons could still
        // show the previous list.
        fun submit(states: List<CallToActionButton.State>) {
            var committed = false
            adapter.submitList(states) { committed = true }
            val end = System.currentTimeMillis() + 5_000
            while (!committed && System.currentTimeMillis() < end) shadowOf(Looper.getMainLooper()).idle()
            shadowOf(Looper.getMainLooper()).idle()
        }
        // Reads the laid-out children in adapter order; the cast expects every row the adapter
        // makes to be a CallToActionButton.
        fun buttons() = (0 until list.childCount).map { list.getChildAt(it) as CallToActionButton }

        var watched = 0
        // The same instance goes into both lists, so the second submission sees this state
        // unchanged.
        val trailer = CallToActionButton.State(2, "Trailer", enabled = false)
        submit(listOf(CallToActionButton.State(1, "Watch now") { watched++ }, trailer))
        assertEquals(listOf("Watch now", "Trailer"), buttons().map { it.text.toString() })
        assertFalse(buttons()[1].isEnabled)
        buttons()[0].performClick()
        assertEquals(1, watched)

        // Captured before the second submit, so assertSame can show that only the first state's
        // button changed while the trailer's view object was kept.
        val trailerButton = buttons()[1]
        submit(listOf(CallToActionButton.State(1, "Resume"), trailer))
        assertEquals(listOf("Resume", "Trailer"), buttons().map { it.text.toString() })
        assertSame("an unchanged state keeps its button", trailerButton, buttons()[1])
    }
}
