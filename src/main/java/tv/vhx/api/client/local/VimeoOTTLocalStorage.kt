/*
 * Wraps two Room databases in RxJava calls whose DAO work runs on the io scheduler: site.db for
 * each collection's resume fallback and JSON copies of fetched videos and live events, and the
 * offline database for downloaded videos. open must run first, because both databases are lateinit
 * and the storage classes reach them only when their Single, Maybe or Completable is subscribed.
 */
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

    /**
     * Both are set only by open; reading either before that throws
     * UninitializedPropertyAccessException, delivered as the error of the subscribed call.
     */
    private lateinit var database: SiteDatabase
    private lateinit var offlineDatabase: OfflineContentDatabase

    fun open(context: Context) {
        database = SiteDatabase.create(context)
        offlineDatabase = OfflineContentDatabase.create(context)
    }

    fun localResumeInfo() = LocalResumeInfoStorage()

    class LocalResumeInfoStorage {
        // A getter, so the database is looked up on each call inside the io callable, not when the
        // storage is built.
        private val dao get() = database.localResumeInfoDao()

        /** Fails with EmptyResultSetException when the collection has no entry. */
        fun get(collectionId: Long): Single<LocalResumeInfo> = Single.fromCallable {
            // fromCallable cannot emit null, so a missing row becomes this error, which callers
            // get through onError.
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

    /** The copy of an item of [type] kept on the device, as its JSON. */
    open class ItemStorage<T : Any>(private val type: String, private val id: Long, private val itemClass: Class<T>) {
        private val dao get() = database.cachedItemDao()

        /**
         * When no row exists the lambda yields null, and the Maybe then completes empty instead of
         * failing.
         */
        fun get(): Maybe<T> = Maybe.fromCallable<T> {
            dao.get(type, id)?.let { VimeoOTTApiClient.gson.fromJson(it.json, itemClass) }
        }.subscribeOn(Schedulers.io())

        fun save(item: T): Completable = Completable.fromAction {
            dao.save(CachedItem(type, id, VimeoOTTApiClient.gson.toJson(item)))
        }.subscribeOn(Schedulers.io())
    }

    /**
     * The type string is half of the key, so video 7 and live event 7 sit in separate rows,
     * (video, 7) and (live_event, 7).
     */
    class VideoStorage(videoId: Long) : ItemStorage<Video>(TYPE_VIDEO, videoId, Video::class.java)

    class LiveEventStorage(liveEventId: Long) : ItemStorage<LiveEvent>(TYPE_LIVE_EVENT, liveEventId, LiveEvent::class.java)

    /** The videos downloaded for offline viewing (their files are DLManager's). */
    class OfflineContentStorage {
        private val dao get() = offlineDatabase.offlineVideoDao()

        fun countOfflineVideos(): Single<Int> = Single.fromCallable { dao.count() }.subscribeOn(Schedulers.io())

        fun offlineVideos(): Single<List<OfflineVideo>> = Single.fromCallable { dao.getAll() }.subscribeOn(Schedulers.io())

        fun save(video: OfflineVideo): Completable = Completable.fromAction { dao.save(video) }.subscribeOn(Schedulers.io())

        fun delete(id: Long): Completable = Completable.fromAction { dao.delete(id) }.subscribeOn(Schedulers.io())
    }

    /**
     * Stored in the type column; changing a value would stop get from finding rows saved under the
     * old one.
     */
    private const val TYPE_VIDEO = "video"
    private const val TYPE_LIVE_EVENT = "live_event"
}
