package tv.vhx.util

import android.os.Build

/**
 * What kind of device the app runs on.
 */
object Device {

    private val isAmazon: Boolean
        get() = Build.MANUFACTURER.equals("Amazon", ignoreCase = true)

    /** Fire TV models are named AFT…; every other Amazon device is a Fire tablet. */
    fun isFireTv(): Boolean = isAmazon && Build.MODEL.startsWith("AFT")

    fun isFireTablet(): Boolean = isAmazon && !Build.MODEL.startsWith("AFT")
}
