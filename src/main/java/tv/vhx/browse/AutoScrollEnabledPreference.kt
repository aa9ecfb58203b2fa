/*
 * Keeps the carousel's auto-scroll choice as a property delegate over a private shared-preferences
 * file. Reading gives null while the key is absent, and assigning null removes the key, so "never
 * set" stays apart from false.
 */
package tv.vhx.browse

import android.content.Context
import androidx.core.content.edit
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * Whether the featured carousel turns its pages by itself: a stored setting, null until set.
 */
class AutoScrollEnabledPreference(context: Context) : ReadWriteProperty<Any?, Boolean?> {

    private val prefs = context.getSharedPreferences(NAME, Context.MODE_PRIVATE)

    /**
     * The contains check is needed because getBoolean's default of false would hide an unset
     * value.
     */
    override fun getValue(thisRef: Any?, property: KProperty<*>): Boolean? =
        if (prefs.contains(KEY)) prefs.getBoolean(KEY, false) else null

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: Boolean?) = prefs.edit {
        if (value == null) remove(KEY) else putBoolean(KEY, value)
    }

    private companion object {
        const val NAME = "browse"
        const val KEY = "featured_auto_scroll_enabled"
    }
}
