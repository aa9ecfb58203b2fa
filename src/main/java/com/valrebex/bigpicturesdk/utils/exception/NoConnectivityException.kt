package com.valrebex.bigpicturesdk.utils.exception

import java.io.IOException

/**
 * Thrown instead of sending a request while the device has no network.
 */
class NoConnectivityException : IOException("No network connection")
