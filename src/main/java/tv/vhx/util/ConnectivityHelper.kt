package tv.vhx.util

import android.content.Context
import android.net.ConnectivityManager
import tv.vhx.VHXApplication

/**
 * The device's network state.
 */
object ConnectivityHelper {

    /** True while the device has a connected network. */
    val hasNetworkAccess: Boolean
        @Suppress("DEPRECATION")
        get() = (VHXApplication.context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
            .activeNetworkInfo?.isConnected == true
}
