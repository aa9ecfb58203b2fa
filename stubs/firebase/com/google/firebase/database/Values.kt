// Stand-in for the Firebase SDK, which no Maven registry serves: maps the app's objects to and from tree nodes.
package com.google.firebase.database

import java.lang.reflect.Field
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.lang.reflect.WildcardType
import java.util.TreeMap
import java.util.concurrent.ConcurrentHashMap

/**
 * Objects are stored by their properties: a field with a public getter, or a public field. A getter
 * getX or isX names the property x unless @PropertyName on the getter or field says otherwise;
 * @Exclude on either leaves it out. Objects are read back through the no-argument constructor
 * (a Kotlin class whose parameters all have defaults has one), then the setter or the field.
 * Lists are stored as maps keyed "0", "1"...
 */
internal object Values {
    private class Property(val name: String, private val javaField: Field, private val getter: Method?, private val setter: Method?) {
        val type: Type
            get() = setter?.genericParameterTypes?.first() ?: javaField.genericType

        fun get(target: Any): Any? = if (getter != null) getter.invoke(target) else javaField.get(target)

        fun set(target: Any, value: Any) {
            if (setter != null) setter.invoke(target, value) else javaField.set(target, value)
        }
    }

    private val properties = ConcurrentHashMap<Class<*>, List<Property>>()

    fun toTree(value: Any?): Any? = when (value) {
        null, is String, is Boolean -> value
        is Double, is Float -> (value as Number).toDouble()
        is Number -> value.toLong()
        is Map<*, *> -> Tree.node(value.map { (key, child) -> key.toString() to toTree(child) })
        is Iterable<*> -> Tree.node(value.mapIndexed { index, child -> index.toString() to toTree(child) })
        else -> Tree.node(propertiesOf(value.javaClass).map { it.name to toTree(it.get(value)) })
    }

    /** Maps become LinkedHashMaps in key order. */
    fun plain(node: Any?): Any? =
        if (node is TreeMap<*, *>) node.entries.associateTo(LinkedHashMap()) { (key, child) -> key to plain(child) } else node

    /** Null when node is empty or of another kind than type. */
    fun fromTree(node: Any?, type: Type): Any? = when {
        node == null -> null
        type is WildcardType -> fromTree(node, type.upperBounds.first())
        type is ParameterizedType -> fromTree(node, type.rawType as Class<*>, type.actualTypeArguments.last())
        type is Class<*> -> fromTree(node, type, Any::class.java)
        else -> plain(node)
    }

    private fun fromTree(node: Any, type: Class<*>, elementType: Type): Any? {
        val number = node as? Number
        return when (type.kotlin.javaObjectType) {
            Any::class.java -> plain(node)
            String::class.java -> node as? String
            Boolean::class.javaObjectType -> node as? Boolean
            Long::class.javaObjectType -> number?.toLong()
            Int::class.javaObjectType -> number?.toInt()
            Double::class.javaObjectType -> number?.toDouble()
            Float::class.javaObjectType -> number?.toFloat()
            else -> {
                val children = node as? TreeMap<*, *> ?: return null
                when {
                    Map::class.java.isAssignableFrom(type) ->
                        children.entries.associateTo(LinkedHashMap()) { (key, child) -> key to fromTree(child, elementType) }
                    Collection::class.java.isAssignableFrom(type) -> children.values.map { fromTree(it, elementType) }
                    else -> type.getDeclaredConstructor().apply { isAccessible = true }.newInstance().also { target ->
                        for (property in propertiesOf(type)) {
                            fromTree(children[property.name], property.type)?.let { property.set(target, it) }
                        }
                    }
                }
            }
        }
    }

    private fun propertiesOf(type: Class<*>): List<Property> = properties.getOrPut(type) {
        generateSequence(type) { it.superclass }.takeWhile { it != Any::class.java }
            .flatMap { it.declaredFields.asSequence() }
            .filter { !it.isSynthetic && !Modifier.isStatic(it.modifiers) && !Modifier.isTransient(it.modifiers) }
            .mapNotNull { propertyOf(type, it) }
            .toList()
    }

    private fun propertyOf(type: Class<*>, field: Field): Property? {
        val name = field.name
        // A Kotlin property isX has the getter isX and the setter setX.
        val isProperty = name.length > 2 && name.startsWith("is") && name[2].isUpperCase()
        val capitalized = name.replaceFirstChar { it.uppercaseChar() }
        val getter = listOfNotNull(name.takeIf { isProperty }, "get$capitalized", "is$capitalized")
            .firstNotNullOfOrNull { method(type, it, 0) }
        val setter = listOfNotNull(if (isProperty) "set${name.substring(2)}" else null, "set$capitalized")
            .firstNotNullOfOrNull { method(type, it, 1) }
        if (getter == null && !Modifier.isPublic(field.modifiers)) return null
        if (field.isAnnotationPresent(Exclude::class.java) || getter?.isAnnotationPresent(Exclude::class.java) == true) return null
        val storedName = listOfNotNull(getter, setter).firstNotNullOfOrNull { it.getAnnotation(PropertyName::class.java)?.value }
            ?: field.getAnnotation(PropertyName::class.java)?.value
            ?: getter?.name?.let { it.removePrefix(if (it.startsWith("is")) "is" else "get").replaceFirstChar(Char::lowercaseChar) }
            ?: name
        field.isAccessible = true
        return Property(storedName, field, getter, setter)
    }

    private fun method(type: Class<*>, name: String, parameters: Int): Method? =
        type.methods.firstOrNull { it.name == name && it.parameterCount == parameters && !Modifier.isStatic(it.modifiers) }
}
