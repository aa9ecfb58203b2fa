package tv.vhx.extension

import android.text.TextWatcher
import android.widget.TextView
import androidx.core.widget.doOnTextChanged

/** Calls [listener] with the whole text after each change. */
fun TextView.addOnTextChangedListener(listener: (CharSequence?) -> Unit): TextWatcher =
    doOnTextChanged { text, _, _, _ -> listener(text) }
