// Stand-in for the Firebase SDK, which no Maven registry serves: a location that can be written.
package com.google.firebase.database

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp

class DatabaseReference internal constructor(store: Store, path: List<String>, app: FirebaseApp? = null) : Query(store, path, app = app) {
    fun interface CompletionListener {
        fun onComplete(error: DatabaseError?, ref: DatabaseReference)
    }

    /** The last path segment; null at the root. */
    val key: String?
        get() = path.lastOrNull()

    /** A path of segments split by "/"; empty segments are skipped. */
    fun child(pathString: String): DatabaseReference =
        DatabaseReference(store, path + pathString.split('/').filter { it.isNotEmpty() }, app)

    /** A new child whose key sorts after every key pushed before it. */
    fun push(): DatabaseReference = child(PushKeys.next())

    /** Null removes the location; objects are stored through their properties. */
    fun setValue(value: Any?): Task<Void> {
        store.write(path, Values.toTree(value))
        return Tasks.forResult(null)
    }

    fun setValue(value: Any?, listener: CompletionListener) {
        setValue(value)
        Handler(Looper.getMainLooper()).post { listener.onComplete(null, this) }
    }

    fun removeValue(): Task<Void> = setValue(null)

    private object PushKeys {
        private const val DIGITS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz"
        private var lastTime = 0L
        private var sequence = 0L

        /** 8 digits of creation time, then 12 of a counter within that millisecond; the digits sort in ASCII order. */
        @Synchronized
        fun next(): String {
            val now = System.currentTimeMillis()
            if (now > lastTime) {
                lastTime = now
                sequence = 0
            } else {
                sequence++
            }
            return digits(lastTime, 8) + digits(sequence, 12)
        }

        private fun digits(value: Long, count: Int): String =
            (count - 1 downTo 0).joinToString("") { DIGITS[((value ushr (6 * it)) and 63).toInt()].toString() }
    }
}
