package com.valrebex.bigpicturesdk.utils.platform

import android.content.Context
import android.net.ConnectivityManager

/**
 * Tells whether the device has a connected default network, as the [ConnectivityManager] sees it.
 */
class NetworkHandler(private val context: Context) {

    val isNetworkAvailable: Boolean
        get() {
            val manager = context.getSystemService(ConnectivityManager::class.java) ?: return false
            // A network that is not connected has no capabilities.
            return manager.getNetworkCapabilities(manager.activeNetwork) != null
        }
}
