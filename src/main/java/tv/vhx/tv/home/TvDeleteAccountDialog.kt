/*
 * Runs account deletion as a chain of dialogs: a confirmation prompt on attach, a progress dialog
 * while the delete request runs, then an error dialog or a deleted notice. Confirming deletes the
 * account, and dismissing the deleted notice signs the user out and restarts the app. The delete
 * subscription lives in a CompositeDisposable, which cancelling the progress dialog clears and
 * onDestroy disposes.
 */
package tv.vhx.tv.home

import android.content.Context
import androidx.lifecycle.lifecycleScope
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import kotlinx.coroutines.launch
import tv.vhx.VHXApplication
import tv.vhx.controllers.UserController
import tv.vhx.dialog.showTvAccountDeletedDialog
import tv.vhx.dialog.showTvConfirmAccountDeletionDialog
import tv.vhx.dialog.showTvSomethingWentWrongDialog

class TvDeleteAccountDialog : OttDialog() {

    private val compositeDisposable = CompositeDisposable()

    override fun onAttach(context: Context) {
        super.onAttach(context)
        showTvConfirmAccountDeletionDialog(
            onConfirmDeletion = ::deleteAccount,
            onCancelDeletion = ::dismiss,
        )
    }

    private fun deleteAccount() {
        // Cancelling the progress dialog drops the pending subscription, so neither the error nor
        // the deleted dialog follows.
        val loading = newInstance().showProgress().setOnCancelListener {
            compositeDisposable.clear()
        }
        viewLifecycleOwner.lifecycleScope.launch {
            UserController.withAccountApiClient {
                delete()
                .doOnSubscribe { loading.show(childFragmentManager) }
                .subscribeBy(
                    onError = {
                        loading.dismiss()
                        showTvSomethingWentWrongDialog()
                    },
                    onComplete = {
                        loading.dismiss()
                        showTvAccountDeletedDialog {
                            // Sign-out happens before the restart, and the restart is skipped if
                            // the fragment is no longer attached to an activity.
                            VHXApplication.signOut()
                            activity?.let { VHXApplication.restart(it) }
                        }
                    },
                )
                .addTo(compositeDisposable)
            }
        }
    }

    override fun onDestroy() {
        compositeDisposable.dispose()
        super.onDestroy()
    }
}
