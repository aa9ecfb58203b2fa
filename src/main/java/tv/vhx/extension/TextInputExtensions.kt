package tv.vhx.extension

import android.content.Context
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import androidx.core.widget.doOnTextChanged

/** Calls [listener] with the whole text after each change. */
fun TextView.addOnTextChangedListener(listener: (CharSequence?) -> Unit): TextWatcher =
    doOnTextChanged { text, _, _, _ -> listener(text) }

/** Closes the soft keyboard this view's window shows. */
fun View.hideKeyboard() {
    (context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.hideSoftInputFromWindow(windowToken, 0)
}
