package tv.vhx.tv

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView
import androidx.leanback.widget.TitleView
import tv.vhx.R

/**
 * Leanback's title view with a subtitle line under the title ([R.id.subtitle_text]), which the
 * items grid writes (the purchases tab's empty state).
 */
class TvTitleView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : TitleView(context, attrs) {

    init {
        addView(TextView(context).apply {
            id = R.id.subtitle_text
            setTextColor(context.getColor(R.color.white))
        }, FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM or Gravity.START))
    }
}
