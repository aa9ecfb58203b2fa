package tv.vhx.ui.live

import android.graphics.drawable.GradientDrawable
import android.os.Looper
import android.view.View
import com.google.gson.JsonParser
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import tv.vhx.R
import tv.vhx.StandIns
import tv.vhx.VHXApplication
import tv.vhx.home.HomeActivity
import tv.vhx.video.VideoDetailsFragment

@RunWith(RobolectricTestRunner::class)
class LiveBadgeTest {

    /**
     * Fixed answers for the three queries getLiveBadge makes; the position passed in is ignored.
     */
    private class Player(val live: Boolean, val dvr: Boolean, val behindMs: Long?) : LivePlayerAdapter {
        override fun isLive() = live
        override fun isLiveDvr() = dvr
        override fun getBehindDefaultPositionTimeMs(position: Long?) = behindMs
    }

    @Test
    fun thePlayerBadgeIsHiddenLiveOrShowsHowFarBehindTheEdge() {
        // Not live hides the badge, while live without DVR is active even 60 s behind the edge.
        assertFalse(Player(live = false, dvr = false, behindMs = null).getLiveBadge().visible)
        assertTrue(Player(live = true, dvr = false, behindMs = 60_000).getLiveBadge().active)

        // With DVR, 12 s behind gives an inactive "-0:12", yet 7 s with no earlier badge is
        // already active. Passing the rewound badge back in makes that sticky: 7 s stays "-0:07",
        // and only 4 999 ms or an unknown distance turns live again.
        val rewound = Player(live = true, dvr = true, behindMs = 12_000).getLiveBadge()
        assertEquals(PlayerLiveBadgeState("-0:12"), rewound)
        assertFalse(rewound.active)
        assertTrue(Player(live = true, dvr = true, behindMs = 7_000).getLiveBadge().active)
        assertEquals("a rewound badge stays rewound down to 5 s", "-0:07", Player(live = true, dvr = true, behindMs = 7_000).getLiveBadge(rewound).label)
        assertTrue(Player(live = true, dvr = true, behindMs = 4_999).getLiveBadge(rewound).active)
        assertTrue(Player(live = true, dvr = true, behindMs = null).getLiveBadge(rewound).active)
        // 3 723 000 ms is 1 h 2 min 3 s, so hours get their own field.
        assertEquals("-1:02:03", Player(live = true, dvr = true, behindMs = 3_723_000).getLiveBadge().label)
    }

    @Test
    fun theBadgeViewShowsEachState() {
        val context = RuntimeEnvironment.getApplication()
        val badge = LiveBadgeView(context)
        // Applies the state, then returns what the view shows: visibility, label text and the fill
        // colour of its GradientDrawable background.
        fun shown(state: LiveBadgeState): Triple<Int, String, Int?> {
            badge.state = state
            return Triple(badge.visibility, badge.labelTextView.text.toString(), (badge.background as GradientDrawable).color?.defaultColor)
        }
        val red = context.getColor(R.color.live_badge_active)
        val grey = context.getColor(R.color.live_badge_inactive)
        // Only active states use the live_badge_active colour; the others use live_badge_inactive,
        // and Offline with no text falls back to "OFFLINE".
        assertEquals(Triple(View.VISIBLE, "LIVE", red), shown(ThumbLiveBadgeState.Live()))
        assertEquals(Triple(View.VISIBLE, "Event ended", grey), shown(ThumbLiveBadgeState.Offline("Event ended")))
        assertEquals(Triple(View.VISIBLE, "OFFLINE", grey), shown(ThumbLiveBadgeState.Offline()))
        assertEquals(Triple(View.VISIBLE, "UPCOMING", grey), shown(ThumbLiveBadgeState.Upcoming()))
        assertEquals(Triple(View.VISIBLE, "LIVE", red), shown(PlayerLiveBadgeState()))
        assertEquals(Triple(View.VISIBLE, "-0:12", grey), shown(PlayerLiveBadgeState("-0:12")))
        // A state with visible = false hides the view as GONE, not INVISIBLE.
        assertEquals(View.GONE, shown(PlayerLiveBadgeState("", visible = false)).first)
    }

    /** U5: the video screen's player shows LIVE while it plays a live stream. */
    @Test
    fun theVideoScreenShowsThePlayersLiveBadge() {
        // The started live_event attached to video 301 is what the screen needs to show the
        // player's badge as LIVE.
        StandIns.ottServer().video(301)!!.add("live_event", JsonParser.parseString("""{"id": 403, "status": "started"}"""))
        VHXApplication.preferences.browsingEnabled = true
        val activity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        activity.navigateToFragment(VideoDetailsFragment.newInstance(301), VideoDetailsFragment.TAG)
        val badge = { activity.findViewById<LiveBadgeView>(R.id.player_live_badge) }
        val end = System.currentTimeMillis() + 10_000
        // Each round advances looper time by 100 ms and waits on Rx work; the badge is looked up
        // again every round because its view may not exist yet.
        while (badge()?.visibility != View.VISIBLE && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            StandIns.awaitRx()
        }
        // The player is released before the assertions, so it stops even when one of them fails.
        VHXApplication.player.releasePlayer()
        assertEquals(View.VISIBLE, badge().visibility)
        assertEquals("LIVE", badge().labelTextView.text.toString())
        assertTrue(badge().state!!.active)
    }
}
