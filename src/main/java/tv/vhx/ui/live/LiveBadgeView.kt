/*
 * Assigning a state redraws the badge's text, visibility and background colour, and the label is
 * centred in the badge at its natural size.
 */
package tv.vhx.ui.live

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import tv.vhx.R

/**
 * A small badge that shows a [LiveBadgeState]: red while active, grey otherwise; a player badge
 * that isn't visible hides it.
 */
class LiveBadgeView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    val labelTextView = TextView(context).apply {
        setTextColor(Color.WHITE)
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f)
        typeface = Typeface.DEFAULT_BOLD
        gravity = Gravity.CENTER
        // The horizontal padding is 6 dp in pixels and the vertical padding is a third of it: at
        // density 2 that is 12 px on each side and 4 px above and below.
        val padding = (resources.displayMetrics.density * 6).toInt()
        setPadding(padding, padding / 3, padding, padding / 3)
    }

    var state: LiveBadgeState? = null
        set(value) {
            field = value
            // A null state is stored, but the badge keeps the text, colour and visibility it last
            // showed.
            value ?: return
            visibility = if ((value as? PlayerLiveBadgeState)?.visible == false) GONE else VISIBLE
            // An empty label falls back to the state's title resource.
            labelTextView.text = value.label.ifEmpty { context.getString(value.titleResourceId) }
            // A new drawable is built on each assignment, with 4 dp corners.
            background = GradientDrawable().apply {
                cornerRadius = resources.displayMetrics.density * 4
                setColor(ContextCompat.getColor(context, if (value.active) R.color.live_badge_active else R.color.live_badge_inactive))
            }
        }

    init {
        addView(labelTextView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
    }
}
