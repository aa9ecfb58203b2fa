package tv.vhx.extension

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper

/** The activity behind this context, unwrapping ContextWrappers; null for an application context. */
val Context.asActivity: Activity?
    get() = when (this) {
        is Activity -> this
        is ContextWrapper -> baseContext?.asActivity
        else -> null
    }
