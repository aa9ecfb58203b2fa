package tv.vhx.collection

import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import tv.vhx.api.analytics.Screen

/**
 * The details screen of a collection: a series by season, a movie, a playlist, or a category as a
 * grid.
 */
class CollectionDetailsFragment : ItemDetailsFragment() {

    override val screen: Screen = Screen.COLLECTION_DETAIL

    companion object {
        /** The collection's screen; with [videoId], it opens that video at once (a deep link's). */
        fun newInstance(collectionId: Long, videoId: Long? = null): Fragment =
            CollectionDetailsFragment().apply { arguments = bundleOf(ITEM_ID_EXTRA to collectionId, VIDEO_ID_EXTRA to videoId) }
    }
}
