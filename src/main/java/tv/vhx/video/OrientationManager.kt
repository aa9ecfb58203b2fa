package tv.vhx.video

import android.content.Context
import android.content.pm.ActivityInfo
import android.view.OrientationEventListener

/**
 * Follows the device's rotation while resumed: turning a phone to landscape asks for the landscape
 * layout, back to portrait for the portrait one, through [setOrientation]. Disabled, it lets the
 * screen's own orientation stand; [undoOrientationChanges] gives the orientation back to the system.
 */
class OrientationManager(context: Context, private val setOrientation: (Int) -> Unit) {

    private var enabled = true
    private var requested: Int? = null

    private val listener = object : OrientationEventListener(context) {
        override fun onOrientationChanged(degrees: Int) {
            if (!enabled || degrees == ORIENTATION_UNKNOWN) return
            val orientation = when (degrees) {
                in 60..120, in 240..300 -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                in 0..20, in 340..360 -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                else -> return
            }
            if (orientation != requested) {
                requested = orientation
                setOrientation(orientation)
            }
        }
    }

    fun disable() {
        enabled = false
        listener.disable()
    }

    @Suppress("UNUSED_PARAMETER")
    fun onResume(context: Context) {
        enabled = true
        if (listener.canDetectOrientation()) listener.enable()
    }

    @Suppress("UNUSED_PARAMETER")
    fun onPause(context: Context) = listener.disable()

    fun undoOrientationChanges() {
        requested = null
        setOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
    }
}
