package tv.vhx.video.playback

import android.content.Intent
import android.os.Build
import android.support.v4.media.session.MediaSessionCompat
import android.view.KeyEvent

/**
 * Turns media buttons (headset, Bluetooth, a media session's transport controls) into [controls]
 * calls. The host hands it key events ([handleKeyEvent]) or sets it as its media session's callback.
 */
class PlayerMediaSessionHandler(private val controls: PlayerControlInterface) : MediaSessionCompat.Callback() {

    constructor(
        onPlay: () -> Unit,
        onPause: () -> Unit,
        onSkipForward: () -> Unit,
        onSkipBackward: () -> Unit,
        onStop: () -> Unit,
        isPlayingCall: () -> Boolean
    ) : this(object : PlayerControlInterface {
        override fun isPlaying() = isPlayingCall()
        override fun play() = onPlay()
        override fun pause() = onPause()
        override fun skipNext() = onSkipForward()
        override fun skipPrevious() = onSkipBackward()
        override fun stop() = onStop()
    })

    /** Acts on a media key when it goes down; true for a media key (up or down), which is then consumed. */
    fun handleKeyEvent(event: KeyEvent): Boolean {
        val action: () -> Unit = when (event.keyCode) {
            KeyEvent.KEYCODE_MEDIA_PLAY -> { -> controls.play() }
            KeyEvent.KEYCODE_MEDIA_PAUSE -> { -> controls.pause() }
            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_HEADSETHOOK ->
                { -> if (controls.isPlaying()) controls.pause() else controls.play() }
            KeyEvent.KEYCODE_MEDIA_NEXT -> { -> controls.skipNext() }
            KeyEvent.KEYCODE_MEDIA_PREVIOUS -> { -> controls.skipPrevious() }
            KeyEvent.KEYCODE_MEDIA_STOP -> { -> controls.stop() }
            else -> return false
        }
        if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) action()
        return true
    }

    override fun onMediaButtonEvent(mediaButtonEvent: Intent): Boolean {
        val event = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT, KeyEvent::class.java)
        } else {
            @Suppress("DEPRECATION") mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT)
        }
        return event?.let(::handleKeyEvent) ?: false
    }

    override fun onPlay() = controls.play()

    override fun onPause() = controls.pause()

    override fun onSkipToNext() = controls.skipNext()

    override fun onSkipToPrevious() = controls.skipPrevious()

    override fun onStop() = controls.stop()
}
