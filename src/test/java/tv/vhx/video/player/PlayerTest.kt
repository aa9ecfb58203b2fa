/*
 * Drives the app-wide player through a PlaybackControlGlue against the OTT server held in
 * OttServer.shared, under Robolectric. setUp registers a recording listener and the glue's event
 * listener on the shared player, and tearDown removes both and releases the player, so no listener
 * or playback carries into the next test. Tests move time forward with runUntil, which pumps the
 * main looper until a condition holds, or with settle, which pumps for a fixed span. Listener
 * events are recorded as strings in heard, and the tests check what is in it.
 */
package tv.vhx.video.player

import android.os.Looper
import android.view.ContextThemeWrapper
import android.view.accessibility.CaptioningManager
import com.valrebex.player.core.CodecHelper.StdResolution
import com.valrebex.player.core.SimpleVimeoVideoPlayerListener
import com.valrebex.player.core.VideoTrack
import com.valrebex.player.ott.api.DeliveryParams
import java.time.Duration
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.ott.OttServer
import tv.vhx.R
import tv.vhx.StandIns
import tv.vhx.VHXApplication
import tv.vhx.video.player.PlayerView.PlaybackState
import tv.vhx.video.playback.VHXPlayerService
import tv.vhx.video.playback.VHXPlayerService.Reason

@RunWith(RobolectricTestRunner::class)
class PlayerTest {

    private val server = OttServer.shared
    /**
     * This getter reads VHXApplication.player on each access instead of keeping the player from
     * construction.
     */
    private val player get() = VHXApplication.player
    private lateinit var glue: PlaybackControlGlue
    /**
     * Holds listener events in the order they arrive; only membership is checked.
     */
    private val heard = mutableListOf<String>()
    private val listener = object : SimpleVimeoVideoPlayerListener {
        override fun onVideoLoaded() { heard += "loaded" }
        override fun onVideoPlayerFinished() { heard += "finished" }
    }

    @Before
    fun setUp() {
        StandIns.ottServer()
        glue = PlaybackControlGlue()
        player.addVideoPlayerListener(listener)
        player.addVideoPlayerListener(glue.playerEventListener)
    }

    @After
    fun tearDown() {
        player.removeVideoPlayerListener(listener)
        player.removeVideoPlayerListener(glue.playerEventListener)
        player.releasePlayer()
    }

    /** Runs the main looper (and the clock the player's thread reads) until [done]. */
    private fun runUntil(done: () -> Boolean) {
        // The cap is 10 s of wall-clock time. Each pass moves the main looper 20 ms forward and
        // sleeps 2 ms of real time so the player's own thread can run.
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(2)
        }
        // done is checked once more here, so a condition that turns true on the last pass still
        // passes.
        assertTrue("timed out", done())
    }

    /**
     * Runs a fixed 50 passes, about 1 s of looper time (50 × 20 ms). It is used where nothing
     * should change, so there is no condition to wait for.
     */
    private fun settle() = repeat(50) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        Thread.sleep(2)
    }

    private fun load(videoId: Long) {
        glue.loadVideo(videoId)
        // This returns on either a load or a failure reason, so failure tests don't wait out the
        // cap. Callers assert which one happened.
        runUntil { "loaded" in heard || glue.playbackFailureReason.value != null }
    }

    @Test
    fun `plays a video from its delivery to the end`() {
        glue.setupPlayerView(PlayerView(ContextThemeWrapper(VHXApplication.context, R.style.AppTheme)).videoContainer)
        load(111)
        runUntil { glue.playerViewState.value.playbackState == PlaybackState.PLAYING }
        // Video 111 delivers its text tracks in the order en, then fr.
        assertEquals(listOf("en", "fr"), player.textTracks?.map { it.languageOrLabel })
        runUntil { "finished" in heard }
        assertEquals(PlaybackState.ENDED, glue.playerViewState.value.playbackState)
    }

    @Test
    fun `a refused delivery is the failure reason`() {
        load(112) // not free, and nobody signed in subscribes
        assertTrue(glue.playbackFailureReason.value is Reason.Unauthorized)

        // Alice streams a free video on two other devices, her limit; this one is a third.
        StandIns.signIn(server, "alice@example.com", "alice-password")
        val params = DeliveryParams(StdResolution.HD_720, at60fps = false, hevc = false, avc = true)
        // Each blockingGet waits for its delivery, so both streams on the devices "tv" and
        // "tablet" exist before this device loads.
        listOf("tv", "tablet").forEach { VHXPlayerService.delivery(111, params, it).blockingGet() }
        load(111)
        // The cast throws if the reason is of another type, which fails the test.
        val limit = glue.playbackFailureReason.value as Reason.ConcurrentLimitExceeded
        assertEquals(2, limit.errorResponse.details?.limit)
        // The same reason object is also the view state's error.
        assertEquals(limit, glue.playerViewState.value.error)
    }

    @Test
    fun `the app's player follows the system caption settings and keeps a pick`() {
        val captioning = shadowOf(VHXApplication.context.getSystemService(CaptioningManager::class.java))
        captioning.setEnabled(true)
        captioning.setLocale(Locale.FRENCH)
        load(111)
        // With captions enabled in French, the player picks the fr track on its own.
        runUntil { player.selectedTextTrackId == "fr" }
        player.selectedTextTrackId = null // "Off" picked in the subtitles dialog
        settle()
        // After a second of looper time the explicit Off pick still holds while the system
        // settings are unchanged.
        assertNull(player.selectedTextTrackId)
        // A new system change overrides the pick again: the US locale gives en, and disabling
        // captions clears the selection.
        captioning.setLocale(Locale.US)
        runUntil { player.selectedTextTrackId == "en" }
        captioning.setEnabled(false)
        runUntil { player.selectedTextTrackId == null }
    }

    @Test
    fun `delivery parameters state the device`() {
        // fitting maps a track size to a standard step: VideoTrack(800, 1280) fits HD_720, and
        // VideoTrack(320, 240) fits SD_360.
        assertEquals(StdResolution.HD_720, StdResolution.fitting(VideoTrack(800, 1280)))
        assertEquals(StdResolution.SD_360, StdResolution.fitting(VideoTrack(320, 240)))
        val params = DeliveryParams(StdResolution.HD_1080, at60fps = true, hevc = true, avc = true)
        // HD_1080 at 60 fps with both codecs gives 1920 × 1080, 60 fps and the codec list
        // "hevc,avc", with hevc first.
        assertEquals(listOf(1920, 1080, 60, "hevc,avc"), listOf(params.maxWidth, params.maxHeight, params.maxFps, params.codecs))
        assertEquals(android.os.Build.MODEL, params.model)
        // Without 60 fps the cap is 30. Only enabled codecs are listed, and with neither enabled
        // the list is "avc".
        assertEquals(listOf(30, "hevc", "avc"), listOf(
            DeliveryParams(StdResolution.SD_360, false, true, false).maxFps,
            DeliveryParams(StdResolution.SD_360, false, true, false).codecs,
            DeliveryParams(StdResolution.SD_360, false, false, false).codecs
        ))
    }
}
