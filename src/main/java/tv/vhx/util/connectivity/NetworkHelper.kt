package tv.vhx.util.connectivity

import android.content.Context
import android.net.ConnectivityManager

/**
 * The device's network state.
 */
object NetworkHelper {

    /** True while the device has a connected network. */
    @Suppress("DEPRECATION")
    fun isNetworkAvailable(context: Context?): Boolean =
        (context?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager)?.activeNetworkInfo?.isConnected == true
}
