// Stand-in for the Firebase SDK, which no Maven registry serves: an unchanging copy of a location's data.
package com.google.firebase.database

import java.util.TreeMap

class DataSnapshot internal constructor(private val ref: DatabaseReference, private val node: Any?) {
    val key: String?
        get() = ref.key

    /** Strings, Booleans, Longs, Doubles, or Maps of them; null when the location is empty. */
    val value: Any?
        get() = Values.plain(node)

    /** The direct children in key order. */
    val children: Iterable<DataSnapshot>
        get() = (node as? TreeMap<*, *>)?.map { (key, child) -> DataSnapshot(ref.child(key as String), child) }.orEmpty()

    fun child(path: String): DataSnapshot {
        val child = ref.child(path)
        return DataSnapshot(child, Tree.at(node, child.path.drop(ref.path.size)))
    }

    fun hasChild(path: String): Boolean = child(path).node != null

    /** Null when the location is empty or holds a value of another kind. */
    @Suppress("UNCHECKED_CAST")
    fun <T> getValue(valueType: Class<T>): T? = Values.fromTree(node, valueType) as T?

    @Suppress("UNCHECKED_CAST")
    fun <T> getValue(typeIndicator: GenericTypeIndicator<T>): T? = Values.fromTree(node, typeIndicator.type) as T?
}
