package tv.vhx.api.client.local

import android.content.Context
import androidx.room.EmptyResultSetException
import io.reactivex.Completable
import io.reactivex.Maybe
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.client.local.offline.OfflineContentDatabase
import tv.vhx.api.models.live.LiveEvent
import tv.vhx.api.models.resume.LocalResumeInfo
import tv.vhx.api.models.video.OfflineVideo
import tv.vhx.api.models.video.Video
import java.util.Date

/**
 * What the site keeps on the device: the continue-watching fallback and copies of the videos
 * fetched. Its database is opened by the application at start.
 */
object VimeoOTTLocalStorage {

    private lateinit var database: SiteDatabase
    private lateinit var offlineDatabase: OfflineContentDatabase

    fun open(context: Context) {
        database = SiteDatabase.create(context)
        offlineDatabase = OfflineContentDatabase.create(context)
    }

    fun localResumeInfo() = LocalResumeInfoStorage()

    class LocalResumeInfoStorage {
        private val dao get() = database.localResumeInfoDao()

        /** Fails with EmptyResultSetException when the collection has no entry. */
        fun get(collectionId: Long): Single<LocalResumeInfo> = Single.fromCallable {
            val entry = dao.get(collectionId)
                ?: throw EmptyResultSetException("Query returned empty result set: SELECT * FROM local_resume_info WHERE collectionId = $collectionId")
            LocalResumeInfo(entry.collectionId, entry.videoId, Date(entry.updatedAt))
        }.subscribeOn(Schedulers.io())

        fun save(info: LocalResumeInfo): Completable = Completable.fromAction {
            dao.save(LocalResumeInfoEntry(info.collectionId, info.videoId, info.updatedAt.time))
        }.subscribeOn(Schedulers.io())

        fun delete(collectionId: Long): Completable =
            Completable.fromAction { dao.delete(collectionId) }.subscribeOn(Schedulers.io())
    }

    /** The copy of a video kept on the device. */
    class VideoStorage(private val videoId: Long) {
        private val dao get() = database.cachedItemDao()

        fun get(): Maybe<Video> = Maybe.fromCallable<Video> {
            dao.get(TYPE_VIDEO, videoId)?.let { VimeoOTTApiClient.gson.fromJson(it.json, Video::class.java) }
        }.subscribeOn(Schedulers.io())

        fun save(video: Video): Completable = Completable.fromAction {
            dao.save(CachedItem(TYPE_VIDEO, videoId, VimeoOTTApiClient.gson.toJson(video)))
        }.subscribeOn(Schedulers.io())
    }

    /** The copy of a live event kept on the device. */
    class LiveEventStorage(private val liveEventId: Long) {
        private val dao get() = database.cachedItemDao()

        fun get(): Maybe<LiveEvent> = Maybe.fromCallable<LiveEvent> {
            dao.get(TYPE_LIVE_EVENT, liveEventId)?.let { VimeoOTTApiClient.gson.fromJson(it.json, LiveEvent::class.java) }
        }.subscribeOn(Schedulers.io())

        fun save(liveEvent: LiveEvent): Completable = Completable.fromAction {
            dao.save(CachedItem(TYPE_LIVE_EVENT, liveEventId, VimeoOTTApiClient.gson.toJson(liveEvent)))
        }.subscribeOn(Schedulers.io())
    }

    /** The videos downloaded for offline viewing (their files are DLManager's). */
    class OfflineContentStorage {
        private val dao get() = offlineDatabase.offlineVideoDao()

        fun countOfflineVideos(): Single<Int> = Single.fromCallable { dao.count() }.subscribeOn(Schedulers.io())

        fun offlineVideos(): Single<List<OfflineVideo>> = Single.fromCallable { dao.getAll() }.subscribeOn(Schedulers.io())

        fun save(video: OfflineVideo): Completable = Completable.fromAction { dao.save(video) }.subscribeOn(Schedulers.io())

        fun delete(id: Long): Completable = Completable.fromAction { dao.delete(id) }.subscribeOn(Schedulers.io())
    }

    private const val TYPE_VIDEO = "video"
    private const val TYPE_LIVE_EVENT = "live_event"
}
