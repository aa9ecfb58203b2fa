/*
 * Badge states for thumbnails: each subtype fixes its title string and whether it counts as
 * active, leaving only the label to the caller.
 */
package tv.vhx.ui.live

import androidx.annotation.StringRes
import tv.vhx.R

sealed class ThumbLiveBadgeState(
    @StringRes override val titleResourceId: Int,
    override val active: Boolean,
) : LiveBadgeState {

    /**
     * Only Live counts as active.
     */
    data class Live(
        override val label: String = ""
    ) : ThumbLiveBadgeState(R.string.general_live_badge_on_text, true)

    data class Offline(
        override val label: String = ""
    ) : ThumbLiveBadgeState(R.string.general_live_badge_off_text, false)

    data class Upcoming(
        override val label: String = ""
    ) : ThumbLiveBadgeState(R.string.general_live_badge_upcoming_text, false)
}
