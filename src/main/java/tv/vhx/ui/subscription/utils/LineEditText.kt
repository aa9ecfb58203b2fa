package tv.vhx.ui.subscription.utils

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.widget.doAfterTextChanged
import tv.vhx.R
import tv.vhx.extension.hideKeyboard

/**
 * A gate's text field: the field, and under it the error [validate] shows when the validator refuses the text.
 * XML: android:hint, android:inputType and app:lineEditTextError (the error message).
 */
class LineEditText @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    val editText: EditText? = EditText(context)
    private val errorView = TextView(context)
    private var validator: (String?) -> Boolean = { true }

    var onTextChangedAction: ((String?) -> Unit)? = null

    /** Called with the text and the IME action when the keyboard's "done" is pressed. */
    var onEditingDoneAction: ((String?, Int) -> Unit)? = null

    var errorMessage: String? = null

    val text: String?
        get() = editText?.text?.toString()

    init {
        orientation = VERTICAL
        val styled = context.obtainStyledAttributes(attrs, R.styleable.LineEditText)
        editText?.hint = styled.getString(R.styleable.LineEditText_android_hint)
        editText?.inputType = styled.getInt(R.styleable.LineEditText_android_inputType, EditorInfo.TYPE_CLASS_TEXT)
        errorMessage = styled.getString(R.styleable.LineEditText_lineEditTextError)
        styled.recycle()
        editText?.imeOptions = EditorInfo.IME_ACTION_DONE
        editText?.setSingleLine()
        errorView.setTextColor(context.getColor(R.color.line_edit_text_error))
        errorView.visibility = View.GONE
        addView(editText, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        addView(errorView)
        editText?.doAfterTextChanged {
            errorView.visibility = View.GONE
            onTextChangedAction?.invoke(it?.toString())
        }
        editText?.setOnEditorActionListener { _, actionId, _ ->
            (actionId == EditorInfo.IME_ACTION_DONE).also { done -> if (done) onEditingDoneAction?.invoke(text, actionId) }
        }
    }

    fun setTextValidator(validator: (String?) -> Boolean) {
        this.validator = validator
    }

    /** True when the validator takes the text; else shows [errorMessage] (if any) under the field. */
    fun validate(): Boolean = validator(text).also { valid ->
        errorView.text = errorMessage
        errorView.visibility = if (valid || errorMessage.isNullOrEmpty()) View.GONE else View.VISIBLE
    }
}

/** A touch on this view, outside [editTexts], closes the keyboard they opened. */
@SuppressLint("ClickableViewAccessibility")
fun View.dismissKeyboardOnTouchFor(editTexts: List<EditText?>) = setOnTouchListener { _, event ->
    if (event.action == MotionEvent.ACTION_DOWN) {
        editTexts.filterNotNull().filter { it.hasFocus() }.forEach {
            it.hideKeyboard()
            it.clearFocus()
        }
    }
    false
}
