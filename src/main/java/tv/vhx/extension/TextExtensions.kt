package tv.vhx.extension

import android.content.Context
import android.text.SpannableString
import android.text.Spanned
import android.text.style.URLSpan
import android.util.Patterns
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.TextView

/** True for a well-formed e-mail address. */
fun String?.isEmail(): Boolean = !isNullOrBlank() && Patterns.EMAIL_ADDRESS.matcher(this).matches()

/** Makes the first [text] in the view's text a link to [url]; nothing when the text doesn't hold it. */
fun TextView.linkify(text: String, url: String) {
    val start = this.text.indexOf(text).takeIf { it >= 0 } ?: return
    val spannable = SpannableString(this.text)
    spannable.setSpan(URLSpan(url), start, start + text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    this.text = spannable
}

/** Closes the on-screen keyboard this view typed into. */
fun View.hideKeyboard() {
    (context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.hideSoftInputFromWindow(windowToken, 0)
}
