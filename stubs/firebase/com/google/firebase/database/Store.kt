// Stand-in for the Firebase SDK, which no Maven registry serves: a database's tree and the listeners on it.
package com.google.firebase.database

import android.os.Handler
import android.os.Looper
import java.util.TreeMap

/**
 * Writes apply at once; after each one every listener on a location at, above or below the write
 * hears of the change, on the main looper: value listeners get the new snapshot, child listeners
 * one call per direct child removed, added or changed. A new listener first hears the current data.
 */
internal class Store {
    private class Registration(val query: Query, val listener: Any) {
        @Volatile
        var active = true
        var last: Any? = null
        var heard = false
    }

    private var root: Any? = null
    private val registrations = mutableListOf<Registration>()

    @Synchronized
    fun read(query: Query): Any? = query.params.filter(Tree.at(root, query.path))

    @Synchronized
    fun write(path: List<String>, value: Any?) {
        root = Tree.replace(root, path, value)
        registrations.filter { it.query.path.startsWith(path) || path.startsWith(it.query.path) }.forEach(::dispatch)
    }

    @Synchronized
    fun register(query: Query, listener: Any) {
        dispatch(Registration(query, listener).also { registrations += it })
    }

    @Synchronized
    fun unregister(query: Query, listener: Any) {
        registrations.removeAll {
            val match = it.listener === listener && it.query.path == query.path &&
                (query.params.isDefault || it.query.params == query.params)
            if (match) it.active = false
            match
        }
    }

    private fun dispatch(registration: Registration) {
        val old = registration.last
        val new = read(registration.query)
        val first = !registration.heard
        registration.last = new
        registration.heard = true
        val ref = DatabaseReference(this, registration.query.path)
        when (val listener = registration.listener) {
            is ValueEventListener ->
                if (first || old != new) post(registration) { listener.onDataChange(DataSnapshot(ref, new)) }
            is ChildEventListener -> {
                val before = children(old)
                val after = children(new)
                for ((key, child) in before) if (key !in after) {
                    post(registration) { listener.onChildRemoved(DataSnapshot(ref.child(key), child)) }
                }
                for ((key, child) in after) {
                    val snapshot = DataSnapshot(ref.child(key), child)
                    val previousKey = after.lowerKey(key)
                    when {
                        key !in before -> post(registration) { listener.onChildAdded(snapshot, previousKey) }
                        before[key] != child -> post(registration) { listener.onChildChanged(snapshot, previousKey) }
                    }
                }
            }
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun children(node: Any?) = node as? TreeMap<String, Any> ?: TreeMap()

    /** Dropped if the listener is removed, or its app deleted, before the main looper runs it. */
    private fun post(registration: Registration, event: () -> Unit) {
        Handler(Looper.getMainLooper()).post { if (registration.active && registration.query.app?.deleted != true) event() }
    }

    private fun List<String>.startsWith(prefix: List<String>) = size >= prefix.size && subList(0, prefix.size) == prefix
}
