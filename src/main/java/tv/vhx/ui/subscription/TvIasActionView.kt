package tv.vhx.ui.subscription

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/**
 * A TV gate action button (the TV issue gives it its look); [title] is its label.
 */
class TvIasActionView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatTextView(context, attrs) {

    var title: CharSequence?
        get() = text
        set(value) {
            text = value
        }
}
