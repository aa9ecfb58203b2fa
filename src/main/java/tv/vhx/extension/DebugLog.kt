package tv.vhx.extension

import timber.log.Timber

/**
 * Logs [message] at debug level, tagged with the receiver's class.
 */
fun Any.debugLog(message: String, throwable: Throwable? = null) {
    Timber.tag(javaClass.simpleName).d(throwable, message)
}
