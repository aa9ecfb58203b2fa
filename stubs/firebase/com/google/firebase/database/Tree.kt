// Stand-in for the Firebase SDK, which no Maven registry serves: the JSON-like tree the database holds.
package com.google.firebase.database

import java.util.TreeMap

/**
 * A node is null (empty), a String, Boolean, Long or Double, or a non-empty TreeMap of child nodes in
 * key order: integer keys first by value, then the others as text. Nodes are never changed once made.
 */
internal object Tree {
    private val keyOrder = Comparator<String> { a, b ->
        val x = a.asIndex()
        val y = b.asIndex()
        when {
            x != null && y != null -> x.compareTo(y)
            x != null -> -1
            y != null -> 1
            else -> a.compareTo(b)
        }
    }

    private fun String.asIndex(): Int? = toIntOrNull()?.takeIf { it.toString() == this }

    /** A map node of the non-null children, or null when there are none. */
    fun node(children: List<Pair<String, Any?>>): Any? {
        val map = TreeMap<String, Any>(keyOrder)
        for ((key, child) in children) if (child != null) map[key] = child
        return map.takeIf { it.isNotEmpty() }
    }

    fun at(node: Any?, path: List<String>): Any? =
        path.fold(node) { current, key -> (current as? TreeMap<*, *>)?.get(key) }

    /** A copy of node with value at path; emptied parents disappear. */
    fun replace(node: Any?, path: List<String>, value: Any?): Any? {
        if (path.isEmpty()) return value
        @Suppress("UNCHECKED_CAST")
        val children = (node as? TreeMap<String, Any>)?.entries?.map { it.key to it.value }.orEmpty()
        val key = path.first()
        val child = replace(at(node, listOf(key)), path.drop(1), value)
        return node(children.filter { it.first != key } + (key to child))
    }
}
