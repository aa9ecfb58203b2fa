package tv.vhx

import android.view.Gravity
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.annotation.LayoutRes
import java.io.IOException

/**
 * A screen that shows full-screen on phones and, when asked ([setUseModalLayout]), as a centred
 * modal over a dimmed backdrop; with an overlay that tells why its content could not be loaded.
 */
abstract class ModalBaseFragment : BaseFragment() {

    private var useModalLayout = false

    /** The screen's own layout, inside the frame [inflate] builds. */
    var contentView: View? = null
        private set

    private var errorOverlay: TextView? = null

    /** Whether the screen brings its own action bar. */
    open fun getHasActionBar(): Boolean = false

    /** Must be called before [inflate]. */
    fun setUseModalLayout(useModalLayout: Boolean) {
        this.useModalLayout = useModalLayout
    }

    /** Inflates [layout] as [contentView], in a frame that also holds the error overlay. */
    fun inflate(inflater: LayoutInflater, @LayoutRes layout: Int, container: ViewGroup?): View? {
        val frame = FrameLayout(inflater.context)
        val content = inflater.inflate(layout, frame, false)
        if (useModalLayout) {
            frame.setBackgroundColor(0x99000000.toInt())
            val margin = resources.getDimensionPixelSize(R.dimen.modal_margin)
            frame.addView(content, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT).apply {
                setMargins(margin, margin, margin, margin)
            })
        } else {
            frame.addView(content)
        }
        val overlay = TextView(inflater.context).apply {
            id = R.id.modal_error_overlay
            gravity = Gravity.CENTER
            setPadding(48, 48, 48, 48)
            setBackgroundColor(VHXApplication.getColor(R.color.menuColor))
            setTextColor(VHXApplication.getColor(R.color.white))
            visibility = View.GONE
            isClickable = true
        }
        frame.addView(overlay, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        contentView = content
        errorOverlay = overlay
        return frame
    }

    /** Shows over the content why it could not be loaded: no connection, or the error's message. */
    fun showErrorMessage(error: Exception) {
        errorOverlay?.apply {
            text = if (error is IOException && error !is tv.vhx.api.client.VimeoOTTApiClient.ApiException) {
                getString(R.string.general_errors_connection_issue_message_error)
            } else {
                error.message ?: getString(R.string.collection_could_not_load_content)
            }
            visibility = View.VISIBLE
        }
    }

    fun hideNoNetworkOverlay() {
        errorOverlay?.visibility = View.GONE
    }

    /** An entry of the screen's toolbar menu was picked; true when handled. */
    open fun onToolbarOptionsItemSelected(item: MenuItem): Boolean = false

    override fun onDestroyView() {
        super.onDestroyView()
        contentView = null
        errorOverlay = null
    }
}
