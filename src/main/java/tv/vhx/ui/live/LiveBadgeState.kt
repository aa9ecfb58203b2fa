package tv.vhx.ui.live

import androidx.annotation.StringRes

/**
 * What a live badge shows: its [label] (e.g. how far playback is behind) or else its title, lit
 * while [active].
 */
interface LiveBadgeState {
    val label: String

    @get:StringRes
    val titleResourceId: Int

    val active: Boolean
}
