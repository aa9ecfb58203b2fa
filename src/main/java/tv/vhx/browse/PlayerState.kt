/*
 * Immutable snapshot of an ExoPlayer Player's playback state, built by the secondary constructor
 * from values read off the player at that moment.
 */
package tv.vhx.browse

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.C.TIME_UNSET
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.text.CueGroup

internal data class PlayerState(
    val isPlaying: Boolean,
    val muted: Boolean,
    val subtitleSelected: Boolean,
    val duration: Long,
    val currentPosition: Long,
    val hasTextTracks: Boolean,
    val cues: CueGroup = CueGroup.EMPTY_TIME_ZERO,
    val contentAspectRatio: Float,
) {
    /**
     * Unknown duration or position (TIME_UNSET) becomes 0, and only a volume of exactly 0f counts
     * as muted. hasTextTracks is true when any text group has a supported track, whether or not
     * one is selected, while subtitleSelected reflects selection.
     */
    constructor(player: Player): this(
        isPlaying = player.isPlaying,
        muted = (player.volume == 0f),
        subtitleSelected = player.currentTracks.isTypeSelected(C.TRACK_TYPE_TEXT),
        duration = if (player.duration != TIME_UNSET) {
            player.duration
        } else {
            0
        },
        currentPosition = if ( player.currentPosition != TIME_UNSET) {
            player.currentPosition
        } else {
            0
        },
        hasTextTracks = player.currentTracks.groups.any { group ->
            group.type == C.TRACK_TYPE_TEXT && group.length > 0 && group.isSupported
        },
        cues = player.currentCues,
        contentAspectRatio = player.videoSize.width.toFloat() / player.videoSize.height.toFloat(),
    )
}
