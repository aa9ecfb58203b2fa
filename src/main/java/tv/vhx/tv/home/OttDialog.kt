/*
 * A DialogFragment configured by chained setters before it is shown. showProgress makes
 * onCreateView add a spinner. setOnCancelListener's callback runs after the base class handles the
 * cancel. The setters only set fields, so they take effect only if called before the view is
 * created.
 */
package tv.vhx.tv.home

import android.content.DialogInterface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

/**
 * The TV app's dialog: empty, or a progress spinner ([showProgress]). [dismiss] may be called from
 * any thread; it takes effect on the main thread.
 */
open class OttDialog : DialogFragment() {

    private var isProgress = false
    private var onCancelListener: (() -> Unit)? = null

    fun showProgress(): OttDialog = apply { isProgress = true }

    fun setOnCancelListener(listener: () -> Unit): OttDialog = apply { onCancelListener = listener }

    fun show(fragmentManager: FragmentManager) = show(fragmentManager, javaClass.name)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FrameLayout(inflater.context).apply {
            if (isProgress) addView(ProgressBar(inflater.context))
        }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        onCancelListener?.invoke()
    }

    override fun dismiss() {
        // Posting to the main looper lets any thread call this. isAdded is checked when the post
        // runs, so a dialog already removed is left alone. The state-loss variant does not throw
        // after state was saved.
        Handler(Looper.getMainLooper()).post {
            if (isAdded) super.dismissAllowingStateLoss()
        }
    }

    companion object {
        fun newInstance(): OttDialog = OttDialog()
    }
}
