/*
 * Shows each non-null dialog message from the model in a dialog.
 */
package tv.vhx.video

import kotlinx.coroutines.flow.collectLatest
import tv.vhx.dialog.showDialogMessage

suspend fun collectDialogMessage(fragment: VideoDetailsFragment) {
    fragment.model.dialogMessage.collectLatest { message ->
        message ?: return@collectLatest
        // The callback sets the message back to null, so the same message is not shown again.
        fragment.showDialogMessage(message.title, message.message) { fragment.model.dialogMessage.value = null }
    }
}
