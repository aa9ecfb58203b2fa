package com.valrebex.bigpicturesdk.config

import com.valrebex.bigpicturesdk.utils.globalinfo.GlobalAttributesProvider

/**
 * What the SDK needs from the app: its version, its global data and how to reach the server.
 * A null [fresnelBaseUrl] keeps the API's default address; a null [userAgent] makes one from the
 * app version and the device.
 */
class Configuration(
    val appVersion: AppVersion,
    val globalAttributesProvider: GlobalAttributesProvider,
    val fresnelBaseUrl: String? = null,
    val userAgent: String? = null,
    val authorizationToken: String? = null,
    val enableDebugLogging: Boolean = false
)

/**
 * The app's version as the default User-Agent names it.
 */
data class AppVersion(val version: Version)

/**
 * A version by its full name, e.g. "8.1.0".
 */
data class Version(val fullVersion: String)
