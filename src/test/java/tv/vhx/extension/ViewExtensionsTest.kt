/*
 * Robolectric tests for the View, ViewGroup and RecyclerView extension helpers, run inside a
 * set-up HomeActivity so the app's theme and resources apply. Each view is added to the activity's
 * content frame with fixed layout params through attach. attach then idles the main looper with
 * zero time so the pending layout pass runs. Time-based behavior, such as re-enabling after a
 * click delay or the fade animations, is checked by advancing the main looper's clock with idleFor
 * and reading the view afterwards.
 */
package tv.vhx.extension

import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tv.vhx.home.HomeActivity
import tv.vhx.R

@RunWith(RobolectricTestRunner::class)
class ViewExtensionsTest {

    private val activity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
    private val content = activity.findViewById<ViewGroup>(android.R.id.content)

    private fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /**
     * Adds the view at the given size to the content frame and runs queued main-looper work, so
     * the view is measured and laid out before it is returned.
     */
    private fun <T : View> attach(view: T, width: Int, height: Int): T {
        content.addView(view, FrameLayout.LayoutParams(width, height))
        idleFor(0)
        return view
    }

    @Test
    fun clicksAndLongClicksDisableTheViewForTheDelay() {
        val view = attach(View(activity), 10, 10)
        var runs = 0
        // With delayMillis 500 the block runs once, the view is disabled, and it is enabled again
        // after 500 ms of looper time.
        view.onClick(delayMillis = 500) { runs++ }
        view.performClick()
        assertEquals(1, runs)
        assertFalse(view.isEnabled)
        idleFor(500)
        assertTrue(view.isEnabled)

        // With no delay given, the view is disabled after the long press and enabled again within
        // 1000 ms; the block's true is what performLongClick reports back.
        view.onLongClick { runs++; true }
        assertTrue(view.performLongClick())
        assertEquals(2, runs)
        assertFalse(view.isEnabled)
        idleFor(1000)
        assertTrue(view.isEnabled)
    }

    @Test
    fun layoutHelpersKeepWhatIsNotGiven() {
        val parent = attach(FrameLayout(activity), 100, 100)
        // inflate returns a row that is not added to the parent, while inflateAttached adds the
        // row and returns the parent itself.
        val row = parent.inflate(R.layout.dialog_item_options_button)
        assertNull(row.parent)
        assertSame(parent, parent.inflateAttached(R.layout.dialog_item_options_button))
        val attached = parent.children().single()

        attached.setPadding(1, 2, 3, 4)
        // A named argument changes only the side given: top becomes 20 while left, right and
        // bottom keep 1, 3 and 4; the margins below work the same way, giving 50, 6, 7, 8.
        attached.setPadding(top = 20)
        assertEquals(listOf(1, 20, 3, 4), listOf(attached.paddingLeft, attached.paddingTop, attached.paddingRight, attached.paddingBottom))
        attached.setMargins(5, 6, 7, 8)
        attached.setMargins(left = 50)
        assertEquals(android.graphics.Rect(50, 6, 7, 8), attached.getMargins())

        // lazyBind looks the view up by id on first read, here the label inside the attached row.
        val label: TextView? by attached.lazyBind(R.id.dialog_item_options_button_label)
        assertSame(attached.findViewById<TextView>(R.id.dialog_item_options_button_label), label)

        // removeFromParent posts the removal, so the child is still counted until the looper runs.
        attached.removeFromParent()
        assertEquals(1, parent.childCount)
        idleFor(0)
        assertEquals(0, parent.childCount)
    }

    @Test
    fun hideFadesOutThenShowFadesInAndDisabledLooksDimmed() {
        val view = attach(View(activity), 10, 10)
        var ended = false
        // hide fades the view out, sets it GONE and calls the block, all within 300 ms of looper
        // time.
        view.hide { ended = true }
        idleFor(300)
        assertEquals(View.GONE, view.visibility)
        assertTrue(ended)

        // show sets VISIBLE at once and fades alpha back to 1 within 400 ms.
        view.show()
        assertEquals(View.VISIBLE, view.visibility)
        idleFor(400)
        assertEquals(1f, view.alpha)

        // setFullyEnabled(false) leaves isEnabled true but dims alpha to 0.7, and isFullyEnabled
        // then reports false.
        view.setFullyEnabled(false)
        assertTrue(view.isEnabled)
        assertEquals(0.7f, view.alpha)
        assertFalse(view.isFullyEnabled())
        view.setFullyEnabled(true)
        assertTrue(view.isFullyEnabled())
    }

    @Test
    fun visibleShareAndPositionsAreMeasured() {
        // A 200 by 200 child inside a 200 by 100 frame has half its area on screen, which gives
        // 50.0.
        val clip = attach(FrameLayout(activity), 200, 100)
        val view = View(activity)
        clip.addView(view, FrameLayout.LayoutParams(200, 200))
        idleFor(0)
        assertEquals(50.0, view.getVisibleAreaPercentage(), 0.01)

        // Touch points are built from the view's screen location, so the checks hold whatever
        // offset the content frame has.
        val location = IntArray(2).also(view::getLocationOnScreen)
        fun touch(x: Int, y: Int) = MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, x.toFloat(), y.toFloat(), 0)
        assertTrue(view.touchEventInsideViewBounds(touch(location[0] + 10, location[1] + 10)))
        assertFalse(view.touchEventInsideViewBounds(touch(location[0] + 300, location[1] + 10)))
        assertFalse(view.touchEventInsideViewBounds(null))

        // Ten rows of 100 pixels in a 250 pixel list: rows 0 and 1 fill 200 pixels and row 2 is
        // half shown, so the visible range is 0..2 and the completely visible range 0..1.
        val list = RecyclerView(activity).apply {
            layoutManager = LinearLayoutManager(activity)
            adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
                override fun getItemCount() = 10
                override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) = Unit
                override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
                    object : RecyclerView.ViewHolder(View(parent.context).apply { layoutParams = ViewGroup.LayoutParams(-1, 100) }) {}
            }
        }
        // Clears the earlier views so the list sits alone at the top of the content frame.
        content.removeAllViews()
        attach(list, 100, 250)
        assertEquals(0..2, list.findVisiblePositions())
        assertEquals(0..1, list.findCompletelyVisiblePositions())
        // With a StaggeredGridLayoutManager the helper gives an empty range rather than positions.
        list.layoutManager = StaggeredGridLayoutManager(2, RecyclerView.VERTICAL)
        assertTrue(list.findVisiblePositions().isEmpty())
    }

    @Test
    fun brandFocusCornersAndCutoutInsetsAreApplied() {
        val tints = mutableListOf<ColorStateList?>()
        val button = attach(TextView(activity), 10, 10)
        // The drawable records each tint list set on it, so the test sees exactly what
        // setDefaultFocusColor and the later focus change apply.
        button.background = object : ColorDrawable() {
            override fun setTintList(tint: ColorStateList?) { tints += tint }
        }
        // Unfocused, the helper clears the background tint with null; once the view takes focus
        // the tint becomes R.color.focusColor.
        button.setDefaultFocusColor()
        assertEquals("white text on the brand's blue", Color.WHITE, button.currentTextColor)
        assertEquals(listOf<ColorStateList?>(null), tints)
        button.isFocusableInTouchMode = true
        button.requestFocus()
        assertEquals(activity.getColor(R.color.focusColor), tints.last()?.defaultColor)

        // The radius of 8 is multiplied by the screen density, so it is given in dp.
        button.setRoundedCorners(8f, Color.RED)
        val corners = button.background as GradientDrawable
        assertEquals(8f * activity.resources.displayMetrics.density, corners.cornerRadius)
        assertEquals(Color.RED, corners.color?.defaultColor)
        // Under the test's configuration this leaves a zero radius and fills with the comments
        // header background color.
        button.roundCornersOnLandscape()
        assertEquals("no rounding on a phone", 0f, (button.background as GradientDrawable).cornerRadius)
        assertEquals(activity.getColor(R.color.theme_comments_header_background), (button.background as GradientDrawable).color?.defaultColor)

        button.setPadding(1, 2, 3, 4)
        // The listener adds the display cutout insets to the padding present when it was set: left
        // 1 + 10 = 11 and right 3 + 20 = 23, with top and bottom unchanged.
        button.setViewCutoutInsetListener()
        val insets = WindowInsetsCompat.Builder().setInsets(WindowInsetsCompat.Type.displayCutout(), Insets.of(10, 0, 20, 0)).build()
        ViewCompat.dispatchApplyWindowInsets(button, insets)
        assertEquals(listOf(11, 2, 23, 4), listOf(button.paddingLeft, button.paddingTop, button.paddingRight, button.paddingBottom))
    }
}
