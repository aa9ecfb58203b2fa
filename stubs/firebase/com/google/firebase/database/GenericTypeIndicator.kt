// Stand-in for the Firebase SDK, which no Maven registry serves: names a generic type to read a value as.
package com.google.firebase.database

import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

/** Subclassed anonymously, e.g. `object : GenericTypeIndicator<Map<String, Vote>>() {}`. */
abstract class GenericTypeIndicator<T> {
    internal val type: Type
        get() = (javaClass.genericSuperclass as ParameterizedType).actualTypeArguments[0]
}
