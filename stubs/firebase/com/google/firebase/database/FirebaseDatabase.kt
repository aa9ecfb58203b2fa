// Stand-in for the Firebase SDK, which no Maven registry serves: one in-memory tree per database URL.
package com.google.firebase.database

import com.google.firebase.FirebaseApp

/** Every instance for the same database URL shares one tree, so a second app can play another user. */
class FirebaseDatabase private constructor(private val store: Store, private val app: FirebaseApp) {
    val reference: DatabaseReference
        get() = DatabaseReference(store, emptyList(), app)

    companion object {
        private val stores = HashMap<String, Store>()

        fun getInstance(app: FirebaseApp): FirebaseDatabase {
            app.checkNotDeleted()
            val url = app.options.databaseUrl.trimEnd('/')
            require(url.isNotEmpty()) { "FirebaseApp ${app.name} has no database URL" }
            return FirebaseDatabase(synchronized(stores) { stores.getOrPut(url) { Store() } }, app)
        }
    }
}
