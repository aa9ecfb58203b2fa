/*
 * Robolectric tests for how ContinueWatchingInteractor picks the video to resume in a collection
 * and what it stores locally when playback progress is reported. Before each test a server is made
 * with StandIns.ottServer() and a customer signs in. Results are read through
 * getResumeVideoForCollection and through the local resume table of the site storage.
 * storeContinueWatching writes in the background, so storedVideoId waits with StandIns.awaitRx
 * before reading and returns -1 when no row exists.
 */
package tv.vhx.interactors.collection

import androidx.room.EmptyResultSetException
import java.util.Date
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.ott.OttServer
import tv.vhx.StandIns
import tv.vhx.api.models.resume.LocalResumeInfo
import tv.vhx.controllers.UserNotAuthenticatedException
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.interactors.collection.ContinueWatchingInteractor.ContinueWatchingInfo
import tv.vhx.ui.item.ContextParent

@RunWith(RobolectricTestRunner::class)
class ContinueWatchingInteractorTest {

    private lateinit var server: OttServer
    private val api get() = BrandInteractor.siteApiClient
    private val local get() = api.siteStorage.localResumeInfo()
    /**
     * A season inside a series; the entries stored below land under the series id 10, not the
     * season id 11.
     */
    private val season1 = ContextParent.Collection.Season(11, "Season 1", ContextParent.Collection.Series(10, "The Long Road"))

    @Before
    fun setUp() {
        server = StandIns.ottServer()
        StandIns.signIn(server, "alice@example.com", "alice-password")
    }

    private fun resume(collectionId: Long) = ContinueWatchingInteractor.getResumeVideoForCollection(collectionId, api)

    /**
     * Takes duration and position in minutes and converts both to milliseconds; parent defaults to
     * season1.
     */
    private fun minutes(duration: Int, position: Int, next: Long?, parent: ContextParent? = season1) =
        ContinueWatchingInfo(TimeUnit.MINUTES.toMillis(duration.toLong()), TimeUnit.MINUTES.toMillis(position.toLong()), next, parent)

    private fun storedVideoId(collectionId: Long): Long {
        StandIns.awaitRx()
        // A missing row makes get fail, and that failure is turned into -1.
        return local.get(collectionId).map { it.videoId }.onErrorReturnItem(-1).blockingGet()
    }

    @Test
    fun resumeComesFromTheServerAndDropsTheLocalEntry() {
        local.save(LocalResumeInfo(10, 122)).blockingAwait()
        server.watch("alice@example.com", 111, 600)
        // Server progress wins over the local entry, and reading it deletes the local row for
        // collection 10.
        assertEquals(111L, resume(10).blockingGet().id)
        assertEquals(-1L, storedVideoId(10))

        server.watch("alice@example.com", 111, 1700)
        assertEquals("a finished episode resumes at the next one", 112L, resume(10).blockingGet().id)
    }

    @Test
    fun withoutServerResumeTheLocalEntryIsUsedUntilItExpires() {
        local.save(LocalResumeInfo(20, 210)).blockingAwait()
        assertEquals(210L, resume(20).blockingGet().id)

        // An entry dated 31 days back has expired: the lookup fails with EmptyResultSetException
        // and the row is removed.
        local.save(LocalResumeInfo(20, 210, Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(31)))).blockingAwait()
        assertTrue(resume(20).test().await().errors().single() is EmptyResultSetException)
        assertEquals("an expired entry is deleted", -1L, storedVideoId(20))
        assertTrue("no entry", resume(20).test().await().errors().single() is EmptyResultSetException)
    }

    @Test
    fun signedOutCustomersGetNoLocalFallback() {
        // A wrong password leaves the customer signed out, so even a saved local entry gives
        // UserNotAuthenticatedException.
        StandIns.signIn(server, "alice@example.com", "wrong")
        local.save(LocalResumeInfo(20, 210)).blockingAwait()
        assertTrue(resume(20).test().await().errors().single() is UserNotAuthenticatedException)
    }

    @Test
    fun aFinishedVideoStoresTheNextOneUnderItsSeries() {
        resume(10).test().await()
        ContinueWatchingInteractor.storeContinueWatching(minutes(30, 10, next = 112))
        // 10 of 30 minutes is not finished; 55 of 60 is finished but has no parent; neither stores
        // anything, while 28 of 30 stores 112 under the series.
        assertEquals("not finished", -1L, storedVideoId(10))
        ContinueWatchingInteractor.storeContinueWatching(minutes(60, 55, next = 112, parent = null))
        assertEquals("no parent", -1L, storedVideoId(10))

        ContinueWatchingInteractor.storeContinueWatching(minutes(30, 28, next = 112))
        assertEquals(112L, storedVideoId(10))
    }

    @Test
    fun completionNeedsNinetyPercentAndFiveMinutesLeftUnlessTheVideoIsShort() {
        // A category has no series, so its entries are kept under its own id 20.
        val movie = ContextParent.Collection.Category(20)
        resume(20).test().await()
        // 91 % played but 6 minutes left
        ContinueWatchingInteractor.storeContinueWatching(minutes(70, 64, next = 201, parent = movie))
        // 64 of 70 minutes passes 90 percent but leaves 6 minutes, more than 5, so nothing is
        // stored.
        assertEquals(-1L, storedVideoId(20))
        // 95 % played, 3 minutes left
        ContinueWatchingInteractor.storeContinueWatching(minutes(60, 57, next = 210, parent = movie))
        // 57 of 60 is 95 percent with 3 minutes left, so both rules hold and 210 is stored.
        assertEquals(210L, storedVideoId(20))
        // A video under 2 minutes is done after its first second.
        ContinueWatchingInteractor.storeContinueWatching(ContinueWatchingInfo(90_000, 1_000, 301, movie))
        // 90 seconds is under 2 minutes, so 1 second in already counts as finished and 301
        // replaces 210.
        assertEquals(301L, storedVideoId(20))
    }

    @Test
    fun finishingTheLastVideoDeletesTheEntryAndIgnoresLaterProgress() {
        resume(10).test().await()
        local.save(LocalResumeInfo(10, 122)).blockingAwait()
        // Finishing with next 121 replaces 122; awaitRx lets that write land before the last video
        // is reported.
        ContinueWatchingInteractor.storeContinueWatching(minutes(30, 29, next = 121))
        StandIns.awaitRx()
        ContinueWatchingInteractor.storeContinueWatching(minutes(30, 29, next = null))
        // next null means the last video is done, so the row is deleted rather than updated.
        assertEquals(-1L, storedVideoId(10))

        ContinueWatchingInteractor.storeContinueWatching(minutes(30, 29, next = 111))
        // After that, progress with next 111 is not stored again.
        assertEquals(-1L, storedVideoId(10))

        // The last video finished with no next one saved since the lookup still deletes the entry.
        resume(10).test().await()
        local.save(LocalResumeInfo(10, 122)).blockingAwait()
        ContinueWatchingInteractor.storeContinueWatching(minutes(30, 29, next = null))
        assertEquals(-1L, storedVideoId(10))
    }
}
