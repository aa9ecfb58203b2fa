/*
 * Badge state for the player, where a non-empty rewoundTime becomes the label and marks the badge
 * inactive.
 */
package tv.vhx.ui.live

import androidx.annotation.StringRes
import tv.vhx.R

data class PlayerLiveBadgeState(
    val rewoundTime: String = "",
    val visible: Boolean = true
) : LiveBadgeState {
    companion object {
        internal val invisibleLiveBadgeState = PlayerLiveBadgeState("", false)
        internal val activeLiveBadgeState = PlayerLiveBadgeState("", true)
    }

    override val label: String
        get() = rewoundTime

    @StringRes
    override val titleResourceId: Int = R.string.player_live_badge_text

    /**
     * Active only while no rewound time is shown, which LivePlayerAdapter uses to pick its
     * threshold.
     */
    override val active: Boolean
        get() = rewoundTime.isEmpty()
}
