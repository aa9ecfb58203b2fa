package tv.vhx.dialog

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import tv.vhx.R

/** A message with [title]; [onDismiss] runs however it is closed. */
fun Fragment.showDialogMessage(title: String, message: String, onDismiss: () -> Unit) {
    AlertDialog.Builder(requireContext())
        .setTitle(title)
        .setMessage(message)
        .setPositiveButton(R.string.video_details_ok, null)
        .setOnDismissListener { onDismiss() }
        .show()
}

/** The downloaded file is missing: download it again ([positiveAction]) or drop it ([negativeAction]). */
fun showFileNotFoundError(fragment: Fragment, positiveAction: () -> Unit, negativeAction: () -> Unit) {
    AlertDialog.Builder(fragment.requireContext())
        .setTitle(R.string.video_details_file_not_found_title)
        .setMessage(R.string.video_details_file_not_found_message)
        .setPositiveButton(R.string.video_details_download_again) { _, _ -> positiveAction() }
        .setNegativeButton(R.string.video_details_stop_download) { _, _ -> negativeAction() }
        .show()
}

/** This device can't play the protected video. */
fun showUnsupportedDrmError(fragment: Fragment) {
    AlertDialog.Builder(fragment.requireContext())
        .setTitle(R.string.video_details_drm_error_title)
        .setMessage(R.string.player_error_unsupported_drm)
        .setPositiveButton(R.string.video_details_ok, null)
        .show()
}
