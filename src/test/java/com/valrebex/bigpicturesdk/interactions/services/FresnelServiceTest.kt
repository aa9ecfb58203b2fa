/*
 * Runs FresnelService.track against the local OTT server with an EventDao cache. The tests check
 * that events go out grouped by name, and that a failed batch is kept under "fresnel" without
 * duplicates. They also check that the batch is later sent with its original fields, after which
 * the cache is emptied.
 */
package com.valrebex.bigpicturesdk.interactions.services

import com.valrebex.bigpicturesdk.config.AppVersion
import com.valrebex.bigpicturesdk.config.Configuration
import com.valrebex.bigpicturesdk.config.Version
import com.valrebex.bigpicturesdk.db.dao.EventDao
import com.valrebex.bigpicturesdk.interactions.exception.Failure
import com.valrebex.bigpicturesdk.interactions.functional.Either
import com.valrebex.bigpicturesdk.utils.globalinfo.GlobalAttributesProvider
import com.valrebex.bigpicturesdk.utils.globalinfo.PlatformInfoProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.ott.OttServer
import stubs.ott.bigPictureEnvelopes
import tv.vhx.StandIns

@RunWith(RobolectricTestRunner::class)
class FresnelServiceTest {

    private val app = RuntimeEnvironment.getApplication()
    private val cache = EventDao(app)
    /**
     * ottServer resets the shared server, so each test starts with nothing received.
     */
    private val server = StandIns.ottServer()

    private fun service(baseUrl: String) = FresnelService(
        app,
        Configuration(AppVersion(Version("1.0")), GlobalAttributesProvider { mapOf("site" to 1) }, fresnelBaseUrl = baseUrl),
        PlatformInfoProvider()
    )

    /**
     * Field n tells events apart in what the server received; __created_at is the creation time a
     * retry must keep.
     */
    private fun event(name: String, n: Int) = object : EventConvertible {
        override val name = name
        override val payload = mapOf("n" to n, "__version" to 1, "__created_at" to 1_000L)
    }

    /**
     * Lists the n field of each envelope the server received for name, in arrival order.
     */
    private fun OttServer.sent(name: String) =
        bigPictureEnvelopes(name).map { it.getAsJsonObject("event").getAsJsonObject("fields")["n"].asInt }

    @Test
    fun eventsAreSentOneRequestPerName() {
        val result = service(server.url).track(listOf(event("play", 1), event("pause", 2), event("play", 3)), cache)

        assertEquals(Either.Right(Unit), result)
        // Events with the same name keep their order: 1, then 3.
        assertEquals(listOf(1, 3), server.sent("play"))
        assertEquals(listOf(2), server.sent("pause"))
        assertEquals(emptyList<Any>(), cache.get("fresnel"))
    }

    @Test
    fun unsentEventsStayCachedUntilTheyAreSent() {
        // Nothing answers at this address, so every request fails and track returns Left.
        val unreachable = "http://127.0.0.1:1/"
        val result = service(unreachable).track(listOf(event("play", 1), event("pause", 2)), cache)
        assertTrue((result as Either.Left).value is Failure.ServerError)
        val cached = cache.get("fresnel")
        assertEquals(listOf("play", "pause"), cached.map { it.name })

        // A cached batch that fails again stays as it was, without copies.
        service(unreachable).track(cached, cache)
        assertEquals(cached, cache.get("fresnel"))

        assertEquals(Either.Right(Unit), service(server.url).track(cached, cache))
        // The failed attempts never reached the server, so each event arrives exactly once.
        assertEquals(listOf(1), server.sent("play"))
        assertEquals(listOf(2), server.sent("pause"))
        assertEquals("a retried event keeps its creation time", 1_000L, server.bigPictureEnvelopes("play").single().getAsJsonObject("event")["created_at"].asLong)
        assertEquals(emptyList<Any>(), cache.get("fresnel"))
    }
}
