/*
 * Collects the model's collapsed-details state and copies its thumbnail, subtitle and title into
 * the collapsed player views, with each new state replacing the work of the previous one.
 */
package tv.vhx.video

import kotlinx.coroutines.flow.collectLatest
import tv.vhx.util.imaging.loadImage

suspend fun collectCollapsedDetails(fragment: VideoDetailsFragment) {
    fragment.model.collapsedDetailsViewState.collectLatest { collapsedDetailsViewState ->
        collapsedDetailsViewState ?: return@collectLatest
        fragment.playerBinding.videoThumbnailCollapsed.loadImage(collapsedDetailsViewState.thumbnail)
        fragment.playerBinding.collapsedSubtitle.text = collapsedDetailsViewState.subtitle
        fragment.playerBinding.collapsedTitle.text = collapsedDetailsViewState.title
    }
}
