/*
 * Checks that BigPicture events reach the OTT server, and that an event sent while there is no
 * active network is held back and then delivered once the network is back. The steps run in a
 * fixed order: the active network is cleared, a search event is sent and must not arrive, the
 * network is restored, and a collection-item event is sent. After that, both envelopes must be on
 * the server. Each envelope carries the event's own fields under "event" and shared fields under
 * "global".
 */
package tv.vhx.api.analytics.bigpicture

import android.net.ConnectivityManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.ott.bigPictureEnvelopes
import tv.vhx.StandIns
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.AnalyticsItemType
import tv.vhx.api.analytics.Screen
import tv.vhx.ui.item.ContextParent

@RunWith(RobolectricTestRunner::class)
class BigPictureIntegrationTest {

    @Test
    fun eventsReachTheServiceAndThoseSentOfflineFollowOnceOnline() {
        val server = StandIns.ottServer()
        val connectivityManager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        // Keeps the current network info so it can be restored at the second step.
        val network = connectivityManager.activeNetworkInfo
        val connectivity = shadowOf(connectivityManager)

        // With no active network the client treats the device as offline, so the search event must
        // be held.
        connectivity.setActiveNetworkInfo(null)
        AnalyticsClient.sendBigPictureEvent(BigPictureEvent.Search(120, VxQueryType.UserInput, 3, "cats"))
        StandIns.awaitRx()
        assertEquals(emptyList<Any>(), server.bigPictureEnvelopes("search"))

        connectivity.setActiveNetworkInfo(network)
        // VxCollectionType.from on a series parent is expected to arrive as "series" in the event
        // fields.
        val series = ContextParent.Collection.Series(10)
        AnalyticsClient.sendEvent(
            BigPictureEvent.CollectionItemSelected(
                isFeatured = false, collectionId = 10, collectionType = VxCollectionType.from(series), itemId = 111,
                itemIndex = 0, itemTotal = 2, itemType = AnalyticsItemType.Video, currentScreen = Screen.COLLECTION_DETAIL
            )
        )
        // awaitRx lets both the held search event and the new event be delivered before the server
        // is read.
        StandIns.awaitRx()

        // single() also checks that the held search event was sent exactly once after the network
        // returned.
        val search = server.bigPictureEnvelopes("search").single().getAsJsonObject("event")
        assertEquals("cats", search.getAsJsonObject("fields")["query_string"].asString)
        val selected = server.bigPictureEnvelopes("collection_item_selected").single()
        assertEquals("series", selected.getAsJsonObject("event").getAsJsonObject("fields")["collection_type"].asString)
        // The shared fields carry the platform, which is expected to read "phone" in this test
        // environment.
        assertEquals("phone", selected.getAsJsonObject("global").getAsJsonObject("fields")["platform"].asString)
    }
}
