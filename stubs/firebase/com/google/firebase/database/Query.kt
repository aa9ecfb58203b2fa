// Stand-in for the Firebase SDK, which no Maven registry serves: reads and listens to a location's children.
package com.google.firebase.database

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import java.util.TreeMap

/** Children are kept in key order (integer keys first, then text), so orderByKey only marks the query. */
open class Query internal constructor(
    internal val store: Store,
    internal val path: List<String>,
    internal val params: Params = Params(),
    /** The app the query was made through; its listeners stop once the app is deleted. */
    internal val app: FirebaseApp? = null
) {
    internal data class Params(val orderByKey: Boolean = false, val endBefore: String? = null, val limitToLast: Int? = null) {
        val isDefault: Boolean
            get() = this == Params()

        /** The children this query keeps of a node; values without children pass unchanged. */
        fun filter(node: Any?): Any? {
            if (node !is TreeMap<*, *> || (endBefore == null && limitToLast == null)) return node
            @Suppress("UNCHECKED_CAST")
            val children = node as TreeMap<String, Any>
            val before = if (endBefore == null) children else children.headMap(endBefore)
            val kept = before.entries.toList().let { if (limitToLast == null) it else it.takeLast(limitToLast) }
            return Tree.node(kept.map { it.key to it.value })
        }
    }

    fun orderByKey(): Query = Query(store, path, params.copy(orderByKey = true), app)

    fun endBefore(key: String): Query = Query(store, path, params.copy(endBefore = key), app)

    fun limitToLast(limit: Int): Query {
        require(limit > 0) { "The limit must be positive" }
        return Query(store, path, params.copy(limitToLast = limit), app)
    }

    fun get(): Task<DataSnapshot> = Tasks.forResult(DataSnapshot(DatabaseReference(store, path), store.read(this)))

    fun addValueEventListener(listener: ValueEventListener): ValueEventListener = listener.also { store.register(this, it) }

    fun addChildEventListener(listener: ChildEventListener): ChildEventListener = listener.also { store.register(this, it) }

    /** On a plain reference this removes the listener from every query at the same location. */
    fun removeEventListener(listener: ValueEventListener) = store.unregister(this, listener)

    fun removeEventListener(listener: ChildEventListener) = store.unregister(this, listener)
}
