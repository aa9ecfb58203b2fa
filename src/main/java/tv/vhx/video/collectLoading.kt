/*
 * Mirrors the model's loading flag into the fragment's playback settings tab state.
 */
package tv.vhx.video

import kotlinx.coroutines.flow.collectLatest

suspend fun collectLoading(fragment: VideoDetailsFragment) {
    fragment.model.isLoading().collectLatest { isLoading ->
        fragment._playbackSettingsTabState.value = fragment._playbackSettingsTabState.value.copy(
            itemContentViewState = fragment._playbackSettingsTabState.value.itemContentViewState.copy(
                isLoading = isLoading
            )
        )
    }
}
