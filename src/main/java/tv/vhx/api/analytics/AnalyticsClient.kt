package tv.vhx.api.analytics

import timber.log.Timber

/**
 * The app's analytics.
 */
object AnalyticsClient {

    /** Reports an exception the app caught and carried on from. */
    fun logException(throwable: Throwable) {
        Timber.e(throwable)
    }
}
