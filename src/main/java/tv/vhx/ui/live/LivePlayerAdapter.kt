/*
 * Chooses the player's live badge: hidden when not live, active at the live edge, or showing
 * rewound time when a DVR stream sits far enough behind.
 */
package tv.vhx.ui.live

import tv.vhx.util.TimecodeFormatter

interface LivePlayerAdapter {
    fun isLive(): Boolean
    fun isLiveDvr(): Boolean
    fun getBehindDefaultPositionTimeMs(position: Long?): Long?

    fun getLiveBadge(
        currentBadge: PlayerLiveBadgeState? = null,
        seekBarPosition: Long? = null
    ): PlayerLiveBadgeState {
        return if (!isLive()) {
            PlayerLiveBadgeState.invisibleLiveBadgeState
        } else if (isLiveDvr()) {
            // A badge already showing rewound time switches back to live at a smaller distance
            val threshold = when (currentBadge?.active) {
                // Example: a 7-second lag keeps a rewound badge but leaves an active or absent
                // badge showing live.
                null, true -> 10_000
                else -> 5_000
            }
            // An unknown distance falls back to the active badge.
            getBehindDefaultPositionTimeMs(seekBarPosition)?.let { diff ->
                if (diff >= threshold)
                    PlayerLiveBadgeState(rewoundTime = TimecodeFormatter.formatRewoundTime(diff))
                else
                    PlayerLiveBadgeState.activeLiveBadgeState
            } ?: PlayerLiveBadgeState.activeLiveBadgeState
        } else {
            PlayerLiveBadgeState.activeLiveBadgeState
        }
    }
}
