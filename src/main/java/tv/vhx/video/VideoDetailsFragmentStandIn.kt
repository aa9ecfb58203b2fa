package tv.vhx.video

import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import tv.vhx.navigation.NavigationOptions
import tv.vhx.ui.item.ContextParent
import tv.vhx.util.DeepLinkHelper

/**
 * TEMPORARY: holds the video details screen's entry points until VideoDetailsFragment.kt joins the
 * build; deleted (with its pom line) in the same change.
 */
class VideoDetailsFragment : Fragment() {
    companion object {
        fun newInstance(
            videoId: Long,
            contextParent: ContextParent? = null,
            deepLinkParameters: DeepLinkHelper.DeepLinkParameters? = null,
            vararg options: NavigationOptions
        ) = VideoDetailsFragment().apply { arguments = bundleOf("videoId" to videoId) }

        fun newInstanceForLiveEvent(
            liveEventId: Long,
            contextParent: ContextParent? = null,
            vararg options: NavigationOptions,
        ) = VideoDetailsFragment().apply { arguments = bundleOf("liveEventIdExtra" to liveEventId) }
    }
}
