/*
 * Passes every request on unchanged and, when ApiLoggingInteractor counts the path and status as
 * an error, logs the method, path and code; the response is returned either way.
 */
package tv.vhx.api.client

import okhttp3.Interceptor
import okhttp3.Response
import timber.log.Timber
import tv.vhx.interactors.logs.ApiLoggingInteractor

/**
 * Logs the API answers that [ApiLoggingInteractor] counts as errors.
 */
class ApiErrorLoggingInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val response = chain.proceed(request)
        // encodedPath leaves out the query, so a failing /collections/5/items?page=2 is checked
        // and logged as /collections/5/items.
        if (ApiLoggingInteractor.isHttpError(request.url.encodedPath, response.code)) {
            Timber.tag(TAG).e("HTTP %d for %s %s", response.code, request.method, request.url.encodedPath)
        }
        return response
    }

    private companion object {
        const val TAG = "Api"
    }
}
