package tv.vhx.interactors.player

/**
 * Whether playback may go on: always on a cast device, in picture-in-picture or on screen; in the
 * background only when the customer asked for playback and allows background audio.
 */
class ShouldPlayInteractor(
    private val isCasting: Boolean,
    private val isInPipMode: Boolean,
    private val isResumed: Boolean,
    private val isPlaybackRequested: Boolean,
    private val remoteAudioPlaybackEnabled: Boolean
) {
    fun shouldPlay(): Boolean =
        isCasting || isInPipMode || isResumed || (isPlaybackRequested && remoteAudioPlaybackEnabled)
}
