package tv.vhx.util

import android.content.res.Configuration
import android.os.Build
import android.util.TypedValue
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

    /** A Fire TV, or a device whose configuration's UI mode is television (what UiModeManager reports). */
    fun isTv(): Boolean = isFireTv() ||
            VHXApplication.res.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK == Configuration.UI_MODE_TYPE_TELEVISION

    /** A screen whose shorter side is at least 600 dp, not a TV. */
    val isTablet: Boolean
        get() = !isTv() && VHXApplication.res.configuration.smallestScreenWidthDp >= 600

    @JvmName("isTabletDevice")
    fun isTablet(): Boolean = isTablet

    fun isPhone(): Boolean = type == Type.PHONE

    /** The height of an action bar in pixels, as the app's theme sets it; 0 without one. */
    fun getActionBarHeight(): Int {
        val context = VHXApplication.context
        val value = TypedValue()
        if (!context.theme.resolveAttribute(android.R.attr.actionBarSize, value, true)) return 0
        return TypedValue.complexToDimensionPixelSize(value.data, context.resources.displayMetrics)
    }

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
