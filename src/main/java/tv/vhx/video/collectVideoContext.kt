/*
 * Sends a screen event for each video context's item, skipping null contexts and null items.
 */
package tv.vhx.video

import kotlinx.coroutines.flow.collectLatest

suspend fun collectVideoContext(fragment: VideoDetailsFragment) {
    fragment.model.videoContext.collectLatest { videoContext ->
        videoContext?.apply {
            item?.also { fragment.sendScreenEvent(it) }
        }
    }
}
