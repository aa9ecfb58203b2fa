package tv.vhx.controllers

import android.view.View
import android.widget.ProgressBar
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.BehaviorSubject

/**
 * How far each video has been watched, as the player reports it, for the progress bars on its
 * thumbnails.
 */
object PlayStateController {

    /** Watched seconds and the video's length. */
    data class PlayState(val position: Long, val duration: Long)

    private val states = BehaviorSubject.createDefault(emptyMap<Long, PlayState>())

    /** Records that [videoId] was watched up to [position] of [duration] seconds. */
    @Synchronized
    fun update(videoId: Long, position: Long, duration: Long) {
        states.onNext(states.value.orEmpty() + (videoId to PlayState(position, duration)))
    }

    fun playStateFor(videoId: Long): Observable<PlayState> =
        states.map { it[videoId] ?: PlayState(0, 0) }.distinctUntilChanged()

    /** Keeps [progress] showing the video's progress, hidden while it has none, until disposed. */
    fun syncWithPlayStateFor(progress: ProgressBar, videoId: Long): Disposable =
        playStateFor(videoId).observeOn(AndroidSchedulers.mainThread()).subscribe { state ->
            progress.max = state.duration.toInt().coerceAtLeast(1)
            progress.progress = state.position.toInt()
            progress.visibility = if (state.duration > 0 && state.position > 0) View.VISIBLE else View.INVISIBLE
        }
}
