package tv.vhx.ui.subscription.utils

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/**
 * A gate's main button; its title is set from code.
 */
class IconDescriptionButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatTextView(context, attrs) {

    fun setTitle(title: String) {
        text = title
    }
}
