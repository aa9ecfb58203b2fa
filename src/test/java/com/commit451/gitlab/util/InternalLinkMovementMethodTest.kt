/*
 * Checks InternalLinkMovementMethod with a real laid-out TextView inside HomeActivity: a tapped
 * link's URL goes to the callback, and a view intent starts only when the callback returns false.
 */
package com.commit451.gitlab.util

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.text.Spannable
import android.text.SpannableString
import android.text.style.URLSpan
import android.view.MotionEvent
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import tv.vhx.home.HomeActivity

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class InternalLinkMovementMethodTest {

    @Test
    fun aTappedLinkGoesToTheListenerFirstAndOpensWhenItDeclines() {
        val activity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        val clicked = mutableListOf<String>()
        // The lambda reads this at each tap, so changing it between taps changes the callback's
        // answer.
        var handled = true
        val text = TextView(activity).apply {
            movementMethod = InternalLinkMovementMethod { url -> clicked += url; handled }
            // The span covers offsets 9 to 14, the word "terms"; offset 11 falls inside it and
            // offset 2 falls in "Read".
            text = SpannableString("Read the terms").apply { setSpan(URLSpan("https://watch.example.com/terms"), 9, 14, 0) }
        }
        activity.findViewById<ViewGroup>(android.R.id.content).addView(text, ViewGroup.LayoutParams(-2, -2))
        // Running the main looper lets layout happen, so text.layout exists for tap.
        shadowOf(Looper.getMainLooper()).idle()

        fun tap(offset: Int): Boolean {
            // Touch coordinates are view-local, so padding is added; the extra pixel puts the
            // point inside the glyph rather than on its edge.
            val x = text.totalPaddingLeft + text.layout.getPrimaryHorizontal(offset) + 1
            val y = text.totalPaddingTop + text.layout.getLineTop(0) + 1f
            return text.movementMethod.onTouchEvent(text, text.text as Spannable, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0))
        }

        assertTrue(tap(11))
        assertEquals(listOf("https://watch.example.com/terms"), clicked)
        // Returning true means handled, so no activity is started.
        assertNull(shadowOf(activity).nextStartedActivity)

        handled = false
        tap(11)
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(Uri.parse("https://watch.example.com/terms"), opened.data)

        tap(2)
        // Both link taps are counted, and the tap at offset 2 adds nothing.
        assertEquals("text outside the link asks nothing", 2, clicked.size)
    }
}
