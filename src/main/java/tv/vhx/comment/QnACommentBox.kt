/*
 * Adapts the shared CommentBox for asking questions. Typing feeds the base class's text handling,
 * and each render restyles the input hint, the content visibility and the send button for Q&A.
 */
package tv.vhx.comment

import android.content.Context
import android.util.AttributeSet

import tv.vhx.R
import tv.vhx.extension.addOnTextChangedListener
import tv.vhx.util.ui.theme.ThemeManager

class QnACommentBox @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : CommentBox(context, attrs, defStyleAttr) {

    init {
        // Null text is passed on as an empty string, so updateText always gets a string.
        binding.commentBoxInput.addOnTextChangedListener({ text ->
            updateText(binding, text?.toString() ?: "", true)
        })
    }

    override fun render(state: State) {
        // Runs first so the Q&A hint, visibility, arrow background and empty send label set below
        // override whatever the base render set on the same views.
        super.render(state)
        binding.commentBoxInput.setHint(R.string.item_details_tabs_qna_ask_question_text)
        binding.commentBoxContent.visibility = if (state.isVisible) VISIBLE else GONE
        binding.sendButton.background =
            ThemeManager.getAttributeDrawable(context, R.attr.accentButtonArrowUpBackground)
        binding.sendButton.text = ""
    }
}
