/*
 * Shows the three playback switches as a multi-choice list, checked from the app's preferences,
 * and writes each tap straight back to them.
 */
package tv.vhx.video.playback.preferences

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import tv.vhx.R
import tv.vhx.VHXApplication

/** The playback settings: autoplay, continuous playback and background audio. */
class PlaybackPreferencesDialog : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val preferences = VHXApplication.preferences
        val labels = listOf(R.string.video_details_autoplay, R.string.video_details_continuous_playback, R.string.video_details_background_audio)
        // Must keep the order of labels, because the list index picks the preference in the
        // listener below: 0 autoplay, 1 continuous playback, any other index background audio.
        val checked = booleanArrayOf(preferences.autoplay, preferences.continuousPlayback, preferences.backgroundAudio)
        // Each tick is saved at once; the OK button has no listener and only closes the dialog.
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.video_details_playback_settings_title)
            .setMultiChoiceItems(labels.map(::getString).toTypedArray(), checked) { _, index, isChecked ->
                when (index) {
                    0 -> preferences.autoplay = isChecked
                    1 -> preferences.continuousPlayback = isChecked
                    else -> preferences.backgroundAudio = isChecked
                }
            }
            .setPositiveButton(R.string.video_details_ok, null)
            .create()
    }
}
