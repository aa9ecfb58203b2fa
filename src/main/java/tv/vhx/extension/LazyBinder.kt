package tv.vhx.extension

import androidx.annotation.IdRes
import kotlin.reflect.KProperty

/**
 * A property delegate that looks a view up by id on first read, and keeps it once found.
 */
class LazyBinder<T>(private val finder: (Int) -> T?, @IdRes private val resourceId: Int) {

    private var value: T? = null

    operator fun getValue(thisRef: Any?, property: KProperty<*>): T? =
        value ?: finder(resourceId).also { value = it }
}
