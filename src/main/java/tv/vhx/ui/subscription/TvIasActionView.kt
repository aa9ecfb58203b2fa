/*
 * The init block sets up focus, click, padding, background and text colour once, and title only
 * reads and writes the text.
 */
package tv.vhx.ui.subscription

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.view.Gravity
import androidx.appcompat.widget.AppCompatTextView
import tv.vhx.R

/**
 * A TV gate action button: a focusable label on a rounded background that lights up with focus;
 * [title] is its label.
 */
class TvIasActionView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatTextView(context, attrs) {

    init {
        isFocusable = true
        isFocusableInTouchMode = true
        isClickable = true
        gravity = Gravity.CENTER
        // The padding is 12 dp above and below and 24 dp at each side.
        val padding = (12 * resources.displayMetrics.density).toInt()
        setPadding(padding * 2, padding, padding * 2, padding)
        setBackgroundResource(R.drawable.tv_action_background)
        // ColorStateList uses the first matching state set, so the focused entry must come first;
        // the empty set matches every other state and gives tv_action_text.
        setTextColor(ColorStateList(
            arrayOf(intArrayOf(android.R.attr.state_focused), intArrayOf()),
            intArrayOf(context.getColor(R.color.tv_background), context.getColor(R.color.tv_action_text))
        ))
    }

    var title: CharSequence?
        get() = text
        set(value) {
            text = value
        }
}
