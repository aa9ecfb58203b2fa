package com.valrebex.bigpicturesdk.utils.platform

import com.valrebex.bigpicturesdk.utils.exception.NoConnectivityException
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Fails a request with [NoConnectivityException] before it is sent when there is no network.
 */
class ConnectivityInterceptor(private val networkHandler: NetworkHandler) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        if (!networkHandler.isNetworkAvailable) {
            throw NoConnectivityException()
        }
        return chain.proceed(chain.request())
    }
}
