/*
 * Tests for ApiLoggingInteractor.isHttpError, which decides from a path and an HTTP status whether
 * a failed call is logged. The first test walks a table of path, status and expected result. The
 * second checks that a 403 on a video's delivery path depends on a stored copy of that video and
 * on whether the customer may watch it.
 */
package tv.vhx.interactors.logs

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tv.vhx.StandIns
import tv.vhx.VHXApplication
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.subscription.UserSubscriptionInfo
import tv.vhx.interactors.brand.BrandInteractor

@RunWith(RobolectricTestRunner::class)
class ApiLoggingInteractorTest {

    @Test
    fun failedApiCallsAreLoggedByStatusAndPath() {
        val cases = listOf(
            Triple("/videos/1", 400, true), Triple("/oauth/token", 400, false),
            Triple("/oauth/token", 401, true), Triple("/customers/me", 401, false),
            Triple("/collections/1", 403, true),
            Triple("/videos/1", 404, true), Triple("/customers/subscription", 404, false),
            Triple("/customers/find_by_email", 404, false),
            Triple("/videos", 405, true), Triple("/login", 405, false),
            Triple("/videos/1", 503, false), Triple("/videos/1", 500, true),
            Triple("/videos/1", 200, false), Triple("/videos/1", 302, false), Triple("/videos/1", 100, true)
        )
        // Each message shows the status and path, so a failure names its row; the table expects
        // 200 and 302 not to be logged, 100 to be logged, and 500 to be logged while 503 is not.
        cases.forEach { (path, status, logged) ->
            assertEquals("$status $path", logged, ApiLoggingInteractor.isHttpError(path, status))
        }
    }

    @Test
    fun forbiddenDeliveryIsLoggedOnlyForAStoredVideoTheCustomerCanWatch() {
        StandIns.ottServer()
        // Fetching keeps a copy of the video on the device.
        listOf(111L, 112L).forEach {
            // A REMOTE fetch of 111 and 112 leaves copies on the device, which the delivery checks
            // below read; 122 is never fetched.
            BrandInteractor.siteApiClient.video(it).get(VimeoOTTApiClient.FetchPriorityStrategy.REMOTE).blockingFirst()
        }

        assertEquals("free", true, ApiLoggingInteractor.isHttpError("/videos/111/delivery", 403))
        assertEquals("locked", false, ApiLoggingInteractor.isHttpError("/videos/112/delivery", 403))
        assertEquals("not stored", false, ApiLoggingInteractor.isHttpError("/videos/122/delivery", 403))

        // An enabled subscription lets the customer watch the locked video 112, so its 403 is now
        // logged.
        VHXApplication.preferences.userSubscriptionInfo = UserSubscriptionInfo(status = UserSubscriptionInfo.STATUS_ENABLED)
        assertEquals("subscribed", true, ApiLoggingInteractor.isHttpError("/videos/112/delivery", 403))
    }
}
