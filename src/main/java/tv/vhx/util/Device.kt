package tv.vhx.util

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import tv.vhx.VHXApplication

/**
 * What kind of device the app runs on.
 */
object Device {

    enum class Type { PHONE, TABLET, TV }

    private val isAmazon: Boolean
        get() = Build.MANUFACTURER.equals("Amazon", ignoreCase = true)

    /** Fire TV models are named AFT…; every other Amazon device is a Fire tablet. */
    fun isFireTv(): Boolean = isAmazon && Build.MODEL.startsWith("AFT")

    fun isFireTablet(): Boolean = isAmazon && !Build.MODEL.startsWith("AFT")

    fun isTv(): Boolean = isFireTv() || (VHXApplication.context.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager)
            .currentModeType == Configuration.UI_MODE_TYPE_TELEVISION

    /** A screen whose shorter side is at least 600 dp, not a TV. */
    val isTablet: Boolean
        get() = !isTv() && VHXApplication.res.configuration.smallestScreenWidthDp >= 600

    @JvmName("isTabletNow")
    fun isTablet(): Boolean = isTablet

    /** A phone or a tablet, not a TV. */
    val isMobile: Boolean
        get() = !isTv()

    @JvmName("isMobileNow")
    fun isMobile(): Boolean = isMobile

    /** The shorter side of the screen, in pixels. */
    fun getSmallerScreenDimension(): Int =
        VHXApplication.res.displayMetrics.let { minOf(it.widthPixels, it.heightPixels) }

    val type: Type
        get() = when {
            isTv() -> Type.TV
            isTablet -> Type.TABLET
            else -> Type.PHONE
        }

    @JvmName("typeOf")
    fun getType(): Type = type

    /** Configuration.ORIENTATION_PORTRAIT or ORIENTATION_LANDSCAPE. */
    val orientation: Int
        get() = VHXApplication.res.configuration.orientation

    @JvmName("orientationOf")
    fun getOrientation(): Int = orientation
}
