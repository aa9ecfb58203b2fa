/*
 * Checks how HomeActivity acts on links resolved through Branch. Each launch points Branch's
 * remote interface at a local server object that records link requests. It then starts the
 * activity with a VIEW intent for the link and reads the deepLinkParameters the activity ends up
 * with. Because the SDK keeps one session per process, @Before shuts it down through reflection so
 * each test starts fresh. The last test also follows the navigation the link causes, through the
 * fragments in home_container.
 */
package tv.vhx.api.deeplink

import android.content.Intent
import android.net.Uri
import android.os.Looper
import io.branch.referral.Branch
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.branch.BranchServerStandIn
import tv.vhx.R
import tv.vhx.StandIns
import tv.vhx.collection.CollectionDetailsFragment
import tv.vhx.collection.ItemDetailsFragment
import tv.vhx.home.HomeActivity
import tv.vhx.util.DeepLinkHelper

@RunWith(RobolectricTestRunner::class)
class BranchDeepLinkIntegrationTest {

    private lateinit var activity: HomeActivity

    @Before
    fun forgetTheLastSession() {
        // The SDK keeps one session per process; each test is a fresh start of the app.
        Branch::class.java.getDeclaredMethod("shutDown").apply { isAccessible = true }.invoke(null)
    }

    /** Opens the app with [link] and returns what it was asked to open once Branch has answered. */
    private fun launch(link: String): DeepLinkHelper.DeepLinkParameters? {
        val branchServer = BranchServerStandIn()
        // The remote interface must be set before the activity starts, so that the session the
        // launch opens talks to this server.
        Branch.getAutoInstance(RuntimeEnvironment.getApplication()).setBranchRemoteInterface(branchServer)
        activity = Robolectric.buildActivity(HomeActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get()
        val end = System.currentTimeMillis() + 5_000
        // A recorded link means Branch has made its request; the test waits up to 5 seconds for
        // it.
        while (branchServer.links.isEmpty() && System.currentTimeMillis() < end) Thread.sleep(10)
        // Branch answers off the main thread and the app reacts on the main looper, so the test
        // alternates draining the looper and sleeping, 20 times.
        repeat(20) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return activity.deepLinkParameters
    }

    @Test
    fun aBranchLinkOpensWhatItNames() {
        assertEquals(
            DeepLinkHelper.DeepLinkParameters(collectionId = 10, videoId = 111),
            launch("https://watch.app.link/abc?collection=10&video=111")
        )
    }

    @Test
    fun aLinkWithoutBranchDataOpensNothing() {
        // A link without Branch data leaves the activity with no parameters.
        assertNull(launch("https://example.com/videos/111"))
    }

    @Test
    fun anIdThatIsNoNumberDropsTheLink() {
        // A non-numeric id drops the whole link, not just that field.
        assertNull(launch("https://watch.app.link/abc?video=latest"))
    }

    @Test
    fun aCollectionLinkOpensTheCollectionWhichOpensTheLinksVideo() {
        // The OTT server must be running so the opened collection and video screens can load their
        // data.
        StandIns.ottServer()
        launch("https://watch.app.link/abc?collection=10&video=111")
        fun shown() = activity.supportFragmentManager.findFragmentById(R.id.home_container)!!
        // Each of the 30 rounds waits for Rx work and advances the main looper by 100 ms, so
        // chained loads and fragment transactions can finish.
        fun settle() = repeat(30) {
            StandIns.awaitRx()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
        settle()
        // The link's video is shown on top once everything settles.
        assertEquals(111L, shown().requireArguments().getLong("videoId"))
        // Going back must show the collection the link named, with id 10 stored under
        // ITEM_ID_EXTRA, since the collection is what opened the video.
        activity.onBackPressedDispatcher.onBackPressed()
        settle()
        assertEquals(10L, (shown() as CollectionDetailsFragment).requireArguments().getLong(ItemDetailsFragment.ITEM_ID_EXTRA))
    }
}
