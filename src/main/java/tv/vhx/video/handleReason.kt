/*
 * Forwards a non-null reason to the fragment's error handling; null does nothing.
 */
package tv.vhx.video

import tv.vhx.video.playback.VHXPlayerService

suspend fun handleReason(fragment: VideoDetailsFragment, reason: VHXPlayerService.Reason?) {
    reason ?: return
    fragment.handleError(reason)
}
