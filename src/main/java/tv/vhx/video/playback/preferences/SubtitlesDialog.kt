/*
 * Lists an "off" choice followed by the player's text tracks and sets the tapped one as the
 * player's selected track.
 */
package tv.vhx.video.playback.preferences

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import tv.vhx.R
import tv.vhx.VHXApplication

/** Picks the player's subtitles among the video's text tracks, or none. */
class SubtitlesDialog : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val player = VHXApplication.player
        val tracks = player.textTracks.orEmpty()
        val labels = listOf(getString(R.string.video_details_subtitles_off)) + tracks.map { it.languageOrLabel.orEmpty() }
        // The +1 skips the "off" entry: with tracks [en, fr] and fr selected this gives 2, and
        // with no match indexOfFirst returns -1, so 0 marks "off".
        val selected = tracks.indexOfFirst { it.id == player.selectedTextTrackId } + 1
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.video_details_subtitles_title)
            .setSingleChoiceItems(labels.toTypedArray(), selected) { dialog, index ->
                player.selectedTextTrackId = tracks.getOrNull(index - 1)?.id
                // A tap on 0 looks up index -1, which yields null and turns the subtitles off.
                dialog.dismiss()
            }
            .create()
    }
}
