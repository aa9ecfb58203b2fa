// Stand-in for the Firebase SDK, which no Maven registry serves: named apps, kept per process.
package com.google.firebase

import android.content.Context

class FirebaseApp private constructor(val name: String, internal val options: FirebaseOptions) {
    @Volatile
    internal var deleted = false
        private set

    /** Removes the app from the process and stops the listeners added through it; its name can then be used again. */
    fun delete() {
        synchronized(apps) { apps.remove(name) }
        deleted = true
    }

    internal fun checkNotDeleted() = check(!deleted) { "FirebaseApp $name was deleted" }

    companion object {
        private val apps = LinkedHashMap<String, FirebaseApp>()

        fun initializeApp(context: Context, options: FirebaseOptions, name: String): FirebaseApp =
            synchronized(apps) {
                check(name !in apps) { "FirebaseApp name $name already exists" }
                FirebaseApp(name, options).also { apps[name] = it }
            }

        fun getApps(context: Context): List<FirebaseApp> = synchronized(apps) { apps.values.toList() }
    }
}
