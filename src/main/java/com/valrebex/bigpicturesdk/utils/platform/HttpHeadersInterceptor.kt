package com.valrebex.bigpicturesdk.utils.platform

import okhttp3.Headers
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Sets [headers] on every request, replacing a request's own values of the same names.
 */
class HttpHeadersInterceptor(private val headers: Headers) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val merged = request.headers.newBuilder()
        headers.names().forEach { merged.removeAll(it) }
        // Added unchecked, as they were built: the values may hold non-ASCII text.
        headers.forEach { (name, value) -> merged.addUnsafeNonAscii(name, value) }
        return chain.proceed(request.newBuilder().headers(merged.build()).build())
    }
}
