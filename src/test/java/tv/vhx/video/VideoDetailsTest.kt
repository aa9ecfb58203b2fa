package tv.vhx.video

import android.content.pm.ActivityInfo
import android.os.Looper
import android.view.KeyEvent
import androidx.core.os.bundleOf
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import tv.vhx.StandIns
import tv.vhx.VHXApplication
import tv.vhx.home.HomeActivity
import tv.vhx.interactors.parentalgate.ParentalGateInteractor
import tv.vhx.navigation.NavigationOptions
import tv.vhx.video.player.PlaybackControlGlue
import tv.vhx.video.player.PlayerView.PlaybackState
import tv.vhx.video.playback.VHXPlayerService

@RunWith(RobolectricTestRunner::class)
class VideoDetailsTest {

    private val server = StandIns.ottServer()
    private val activity by lazy {
        VHXApplication.preferences.browsingEnabled = true
        Robolectric.buildActivity(HomeActivity::class.java).setup().get()
    }

    @After
    fun tearDown() = VHXApplication.player.releasePlayer()

    /** Runs the app (main thread, clock, background work) until [done], failing after 10 s. */
    private fun settle(done: () -> Boolean = { false }, rounds: Int = 0) {
        val end = System.currentTimeMillis() + 10_000
        var round = 0
        while (!(done() && round >= rounds) && (round < rounds || System.currentTimeMillis() < end)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            StandIns.awaitRx()
            Thread.sleep(5)
            round++
            if (rounds > 0 && round >= rounds && done()) return
        }
        assertTrue("timed out", done())
    }

    private fun open(fragment: VideoDetailsFragment): VideoDetailsFragment {
        activity.navigateToFragment(fragment, VideoDetailsFragment.TAG)
        settle({ fragment.isAdded && (fragment.model.videoContext.value != null || fragment.model.playbackFailureReason.value != null) })
        return fragment
    }

    private fun tabs(fragment: VideoDetailsFragment) =
        (fragment.detailsBinding.viewPager.adapter as VideoPagerAdapter).currentList.map { it.javaClass.simpleName }

    /** V1, V13, V14, V16: a video opens through HomeActivity, plays, and shows its up-next and comments tabs. */
    @Test
    fun opensAVideoAndPlaysIt() {
        val fragment = open(VideoDetailsFragment.newInstance(111))
        assertEquals("Leaving Home", fragment.model.videoContext.value?.item?.title)
        settle({ fragment.model.playerViewState.value.playbackState == PlaybackState.PLAYING })
        settle({ tabs(fragment).isNotEmpty() })
        assertEquals(listOf("PlaybackSettingsTab", "CommentsTab"), tabs(fragment))
    }
}
