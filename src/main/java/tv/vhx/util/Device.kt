package tv.vhx.util

import android.app.UiModeManager
import android.content.res.Configuration
import android.os.Build
import tv.vhx.VHXApplication

/**
 * What kind of device the app runs on.
 */
object Device {

    private val isAmazon: Boolean
        get() = Build.MANUFACTURER.equals("Amazon", ignoreCase = true)

    /** Fire TV models are named AFT…; every other Amazon device is a Fire tablet. */
    fun isFireTv(): Boolean = isAmazon && Build.MODEL.startsWith("AFT")

    fun isFireTablet(): Boolean = isAmazon && !Build.MODEL.startsWith("AFT")

    enum class Type { PHONE, TABLET, TV }

    /** A TV when the system runs in television mode, a tablet from 600 dp on its shorter side, else a phone. */
    val type: Type
        get() = when {
            VHXApplication.context.getSystemService(UiModeManager::class.java)?.currentModeType ==
                Configuration.UI_MODE_TYPE_TELEVISION -> Type.TV
            VHXApplication.res.configuration.smallestScreenWidthDp >= 600 -> Type.TABLET
            else -> Type.PHONE
        }
}
