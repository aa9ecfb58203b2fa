/*
 * Checks the featured preview's player UI by putting a FeaturedPlayer composable into a
 * HomeActivity built by Robolectric and driving it through the compose test rule. One test changes
 * Compose state holders and watches controls appear, or sees clicks reach the callbacks. The other
 * gives the UI a real ExoPlayer and reads its volume after each button press. show() must run
 * before any node lookup, because it creates the activity and sets the content.
 */
package tv.vhx.browse

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.runtime.Composable
import org.robolectric.Robolectric
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.text.CueGroup
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tv.vhx.home.HomeActivity

/** The featured preview's player UI: controls while playing, remaining time, mute and captions. */
@RunWith(RobolectricTestRunner::class)
class FeaturedPlayerTest {

    /**
     * An empty compose rule launches nothing. It finds whatever compose hierarchy show() places in
     * the activity and waits for it to be idle before each node lookup or assertion.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Built on first use, so each test's show() call is what creates and sets up the activity.
     */
    private val activity by lazy { Robolectric.buildActivity(HomeActivity::class.java).setup().get() }

    /**
     * Replaces the activity's whole content with a single ComposeView. Only the composable under
     * test is on screen, and no home UI is.
     */
    private fun show(content: @Composable () -> Unit) = activity.setContentView(ComposeView(activity).apply { setContent(content) })

    /**
     * Every field except playing and textTracks is fixed. The "1:00" assertion below reads 90 000
     * and 30 000 as a length and a position in milliseconds, so 90 000 − 30 000 = 60 000 ms, shown
     * as 1:00.
     */
    private fun state(playing: Boolean, textTracks: Boolean) =
        PlayerState(playing, true, false, 90_000, 30_000, textTracks, CueGroup.EMPTY_TIME_ZERO, 16f / 9f)

    /** B14, B15: controls show only while playing; captions only with text tracks; the time left counts down. */
    @Test
    fun controlsFollowThePlayerState() {
        // mutableStateOf makes writes to these vars recompose the content passed to show(). Each
        // new PlayerState comes from the current values.
        var playing by mutableStateOf(false)
        var textTracks by mutableStateOf(false)
        val clicks = mutableListOf<String>()
        show {
            FeaturedPlayer(state(playing, textTracks), content = {}, onVolumeClick = { clicks += "volume" }, onCaptionsClick = { clicks += "captions" })
        }
        // While not playing, the controls are absent, not just hidden.
        compose.onNodeWithContentDescription("Volume").assertDoesNotExist()

        playing = true
        compose.onNodeWithText("1:00").assertExists()
        compose.onNodeWithContentDescription("Captions").assertDoesNotExist()
        // Captions appear only after text tracks are reported. The click on the next line relies
        // on the rule recomposing before the lookup.
        textTracks = true
        compose.onNodeWithContentDescription("Volume").performClick()
        compose.onNodeWithContentDescription("Captions").performClick()
        // The clicks are recorded in order, so each button reached its own callback exactly once.
        assertEquals(listOf("volume", "captions"), clicks)
    }

    /** B15: the preview starts muted (the session's setting); the volume button toggles the player. */
    @Test
    fun volumeButtonTogglesThePlayer() {
        val player = ExoPlayer.Builder(activity).build()
        show { FeaturedPlayer(player = player, state = state(playing = true, textTracks = false)) }
        compose.waitForIdle()
        // Before any click the player is already at volume 0, set by FeaturedPlayer itself.
        assertEquals(0f, player.volume)
        compose.onNodeWithContentDescription("Volume").performClick()
        assertEquals(1f, player.volume)
        compose.onNodeWithContentDescription("Volume").performClick()
        assertEquals(0f, player.volume)
        player.release()
    }
}
