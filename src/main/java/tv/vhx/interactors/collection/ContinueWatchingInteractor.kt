/*
 * Picks the video a viewer should resume in a collection and keeps a local fallback for it.
 * getResumeVideoForCollection asks the server first and, on any error, reads a stored
 * LocalResumeInfo entry that expires after a configured number of days. storeContinueWatching
 * receives playback progress and, once a video counts as complete, saves the next video for the
 * collection or deletes the entry. Two in-memory markers suppress repeated writes and are cleared
 * whenever a server lookup is subscribed.
 */
package tv.vhx.interactors.collection

import androidx.room.EmptyResultSetException
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import java.util.Calendar
import java.util.concurrent.TimeUnit
import tv.vhx.VHXApplication
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.resume.LocalResumeInfo
import tv.vhx.api.models.video.Video
import tv.vhx.controllers.UserNotAuthenticatedException
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.ui.item.ContextParent

object ContinueWatchingInteractor {

    // Completion criteria
    private const val PLAYED_PERCENTAGE_THRESHOLD_FOR_COMPLETION = 0.9
    /**
     * Both thresholds must hold: for example, 3000 s played of 3200 s is 93.75% with 200 s left,
     * so it is complete.
     */
    private const val MAX_REMAINING_TIME_FOR_COMPLETION = 5 * 60 // 5 minutes in seconds

    // Particular case for too-short videos, which are considered complete
    // whenever their duration is below `SHORT_VIDEO_DURATION_THRESHOLD` seconds
    private const val SHORT_VIDEO_DURATION_THRESHOLD = 2 * 60 // 2 minutes in seconds

    /**
     * While this matches the current collection, further progress events for it are ignored until
     * getResumeVideoForCollection is subscribed again.
     */
    private var lastDeletedCollectionId: Long? = null
    private var lastSavedVideoId: Long? = null

    /**
     * Gets the last saved `LocalResumeInfo`
     *
     * @return a Single that either emits onSuccess with the LocalResumeInfo or,
     * when it has expired, deletes it and emits onError with an EmptyResultSetException
     * whose message is written like a SQL query error message
     * */
    private fun getLocalResumeInfo(collectionId: Long): Single<LocalResumeInfo> {
        val localResumeInfo = BrandInteractor.siteApiClient.siteStorage.localResumeInfo().get(collectionId)
        return localResumeInfo.flatMap { info ->
            val expirationDate = Calendar.getInstance().apply { time = info.updatedAt }.apply {
                add(
                    Calendar.DAY_OF_MONTH,
                    VHXApplication.preferences.continueWatchingExpirationDays.toInt()
                )
            }
            // The entry is valid while updatedAt plus the configured days lies in the future; an
            // entry updated 10 days ago with 7 configured days has expired.
            if (expirationDate.after(Calendar.getInstance())) {
                Single.just(info)
            } else {
                // The expired entry is deleted before the error is emitted, so callers see the
                // same failure as when no row exists.
                deleteLocalResumeInfoById(info.collectionId)
                    .andThen(Single.error(EmptyResultSetException("SELECT * FROM local_resume_info WHERE collectionId = " + collectionId)))
            }
        }
    }

    fun deleteLocalResumeInfoById(id: Long): Completable {
        return BrandInteractor.siteApiClient.siteStorage.localResumeInfo().delete(id)
    }

    fun getResumeVideoForCollection(
        collectionId: Long,
        siteApiClient: VimeoOTTApiClient.SiteApiClient
    ): Single<Video> {
        // first() errors on an empty item list, which also routes to the local fallback.
        return siteApiClient.collection(collectionId).resume()
            .doOnSubscribe {
                // Resetting both markers lets storeContinueWatching save or delete again, even for
                // the same video or collection.
                lastSavedVideoId = null
                lastDeletedCollectionId = null
            }
            .map { it.items.first() }
            .flatMap {
                siteApiClient.siteStorage.localResumeInfo().delete(collectionId)
                    .andThen(Single.just(it))
            }
            .onErrorResumeNext { resumeVideoFallback(collectionId, siteApiClient, it) }
    }

    private fun resumeVideoFallback(
        collectionId: Long,
        siteApiClient: VimeoOTTApiClient.SiteApiClient,
        throwable: Throwable
    ): Single<Video> {
        // A logged-out user gets UserNotAuthenticatedException and no local lookup is made.
        if (!VHXApplication.preferences.isLoggedIn()) {
            return Single.error(UserNotAuthenticatedException())
        }

        // fallback to local storage
        return getLocalResumeInfo(collectionId)
            .map { it.videoId.takeIf { id -> id > 0L } }
            .flatMap { videoId ->
                siteApiClient.video(videoId!!)
                    .get(VimeoOTTApiClient.FetchPriorityStrategy.COMBINED)
                    .firstOrError()
            }
    }

    fun storeContinueWatching(info: ContinueWatchingInfo) {
        if (info.contextParent == null) {
            return
        }

        // When the context's parent is a series, that series id keys the entry; otherwise the
        // context's own id does.
        val collectionId = when (info.contextParent.parent) {
            is ContextParent.Collection.Series -> (info.contextParent.parent as ContextParent.Collection.Series).id
            else -> info.contextParent.id
        }

        if (lastDeletedCollectionId != null && lastDeletedCollectionId == collectionId) {
            return
        }
        // Saving the same next video again is skipped, so repeated progress events don't write the
        // same entry over and over. Without a next video the entry is deleted, which the marker
        // above guards.
        if (info.nextMediaId == null || lastSavedVideoId != info.nextMediaId) {
            // check completion condition
            val totalDurationSeconds = TimeUnit.MILLISECONDS.toSeconds(info.videoDurationMillis)
            val currentTimeSeconds = TimeUnit.MILLISECONDS.toSeconds(info.currentTimeMillis)

            // Values under one second, including a zero duration, are ignored, which also keeps
            // the ratio below from dividing by zero.
            if (totalDurationSeconds < 1 || currentTimeSeconds < 1) {
                return
            }

            val isNearEnd = totalDurationSeconds - currentTimeSeconds <= MAX_REMAINING_TIME_FOR_COMPLETION
            val hasEnoughTimePlayed = (currentTimeSeconds.toFloat() / totalDurationSeconds).toDouble() >= PLAYED_PERCENTAGE_THRESHOLD_FOR_COMPLETION
            val isTooShortVideo = totalDurationSeconds < SHORT_VIDEO_DURATION_THRESHOLD

            // Videos under 120 seconds skip both checks: a 90 s video at 10 s counts as complete,
            // but a 1200 s video at 1000 s (83%) does not.
            if ((!hasEnoughTimePlayed || !isNearEnd) && !isTooShortVideo) {
                return
            }

            // it's complete, store it
            if (info.nextMediaId != null) {
                // The marker is set before the save starts, so repeated events for the same next
                // video return early while the save is still running.
                lastSavedVideoId = info.nextMediaId
                BrandInteractor.siteApiClient.siteStorage.localResumeInfo().save(
                    LocalResumeInfo(
                        collectionId = collectionId,
                        videoId = info.nextMediaId
                    )
                ).subscribeOn(Schedulers.io()).subscribe()
            } else {
                // With no next video, the entry is deleted, and the marker stops later events for
                // this collection from deleting it again.
                lastDeletedCollectionId = collectionId
                deleteLocalResumeInfoById(collectionId)
                    .subscribeOn(Schedulers.io())
                    .subscribe()
            }
        }
    }

    /**
     * Times arrive in milliseconds and are truncated to whole seconds before the completion
     * checks.
     */
    data class ContinueWatchingInfo(
        val videoDurationMillis: Long,
        val currentTimeMillis: Long,
        val nextMediaId: Long?,
        val contextParent: ContextParent?
    )
}
