package com.valrebex.bigpicturesdk.utils.globalinfo

import android.os.Build

/**
 * The device facts the default User-Agent names.
 */
class PlatformInfoProvider {
    val apiLevel: Int get() = Build.VERSION.SDK_INT
    val deviceManufacturer: String get() = Build.MANUFACTURER
    val deviceModel: String get() = Build.MODEL
}
