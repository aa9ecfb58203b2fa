/*
 * Checks the colour schemes that AppTheme provides by composing three AppTheme calls inside a
 * ComposeView added to a Robolectric HomeActivity. Each call captures MaterialTheme.colorScheme,
 * and the results are compared with brand colour resources. The call without an argument follows
 * preferences.useLightTheme: it is dark while the preference is unset and light once it is set.
 */
package tv.vhx.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.graphics.Color
import android.view.ViewGroup
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.robolectric.Robolectric
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tv.vhx.home.HomeActivity
import tv.vhx.R
import tv.vhx.VHXApplication

@RunWith(RobolectricTestRunner::class)
class ThemeTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    private val activity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()

    /**
     * Adds a ComposeView under the activity's content root, so the content composes inside the
     * real activity.
     */
    private fun setContent(content: @Composable () -> Unit) =
        activity.findViewById<ViewGroup>(android.R.id.content).addView(ComposeView(activity).apply { setContent(content) })

    /**
     * Resolves a colour resource through the activity's theme and wraps it as a Compose Color.
     */
    private fun brand(id: Int) = Color(activity.getColor(id))

    /**
     * Fills the slots in the order default, dark, light. waitForIdle lets the composition run, and
     * the !! fails if a slot was never composed.
     */
    private fun themes(): List<ColorScheme> {
        val schemes = arrayOfNulls<ColorScheme>(3)
        setContent {
            Column {
                AppTheme { schemes[0] = MaterialTheme.colorScheme }
                AppTheme(useDarkTheme = true) { schemes[1] = MaterialTheme.colorScheme }
                AppTheme(useDarkTheme = false) { schemes[2] = MaterialTheme.colorScheme }
            }
        }
        compose.waitForIdle()
        return schemes.map { it!! }
    }

    @Test
    fun theAppIsDarkInBrandColoursUnlessTheLightThemeIsChosen() {
        val (default, dark, light) = themes()
        // With the preference unset, the default theme matches the dark one.
        assertEquals(dark.background, default.background)
        assertEquals(brand(R.color.focusColor), dark.primary)
        assertEquals("readable on the brand's blue", Color.White, dark.onPrimary)
        assertEquals(brand(R.color.dark_theme_background), dark.background)
        assertEquals(brand(R.color.dark_theme_surface_color), dark.surface)
        assertEquals(Color(0xFFF9FAFB), dark.onSurface)

        assertEquals(brand(R.color.focusColor), light.primary)
        assertEquals(brand(R.color.light_theme_background), light.background)
        assertEquals(brand(R.color.light_theme_surface_color), light.surface)
        assertEquals(Color(0xFF0E1216), light.onSurface)
    }

    @Test
    fun theLightThemeSettingMakesTheAppLight() {
        // The preference is set before themes() composes, so the default call picks it up.
        VHXApplication.preferences.useLightTheme = true
        val (default, _, light) = themes()
        assertEquals(light.background, default.background)
        assertEquals(light.onSurface, default.onSurface)
    }
}
