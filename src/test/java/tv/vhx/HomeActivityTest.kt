/*
 * Launches HomeActivity under Robolectric and checks that its toolbar title reads "Watch" and that
 * the home container is visible.
 */
package tv.vhx

import android.view.View
import androidx.appcompat.widget.Toolbar
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import tv.vhx.home.HomeActivity

@RunWith(RobolectricTestRunner::class)
class HomeActivityTest {

    @Test
    fun launcherActivityStartsAndShowsItsFirstScreen() {
        // setup drives the activity through create, start and resume.
        val activity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        assertEquals("Watch", activity.findViewById<Toolbar>(R.id.home_toolbar).title)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.home_container).visibility)
    }
}
