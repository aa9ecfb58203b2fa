package tv.vhx

import android.os.Looper
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.ott.OttServer
import tv.vhx.tv.home.TvHomeActivity

/**
 * The TV start (README): launches the LEANBACK_LAUNCHER activity under Robolectric as a television,
 * with the OTT server stand-in, writes a screenshot of the first screen (the start gate, with its TV
 * buttons) to target/ and prints the texts it shows.
 * Run with `mvn -q test -Dtest=TvLaunchExample`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television")
class TvLaunchExample {

    @Test
    fun launch() {
        VHXApplication.preferences.apiBaseUrl = OttServer.shared.url
        val activity = Robolectric.buildActivity(TvHomeActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        LaunchExample.report(activity, File("target/screenshot-tv.png"))
    }
}
