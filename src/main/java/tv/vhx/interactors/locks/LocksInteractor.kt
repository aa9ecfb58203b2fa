package tv.vhx.interactors.locks

import android.view.View

/**
 * Shows or hides a thumbnail's lock badge.
 */
object LocksInteractor {

    fun show(view: View?, show: Boolean) {
        view?.visibility = if (show) View.VISIBLE else View.GONE
    }
}
