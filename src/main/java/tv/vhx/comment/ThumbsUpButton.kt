package tv.vhx.comment

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import tv.vhx.databinding.ThumbsUpViewBinding

/** The thumb of a question row (qna_item_layout): thumbs_up_view's thumb and count. */
class ThumbsUpButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    val binding = ThumbsUpViewBinding.inflate(LayoutInflater.from(context), this, true)
}
