/*
 * Specializes CommentBox for live chat: input changes go to updateText, and each render restyles
 * the layout for sending messages.
 */
package tv.vhx.comment

import android.content.Context
import android.util.AttributeSet
import android.view.View
import tv.vhx.R
import tv.vhx.extension.addOnTextChangedListener
import tv.vhx.util.ui.theme.ThemeManager

class LiveChatCommentBox @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : CommentBox(context, attrs, defStyleAttr) {

    init {
        binding.commentBoxInput.addOnTextChangedListener {
            // A null text is passed on as an empty string.
            updateText(binding, it?.toString() ?: "", true)
        }
    }

    override fun render(state: CommentBox.State) {
        // The base render runs first, so the hint, visibility and button values set below replace
        // whatever it assigned.
        super.render(state)
        binding.commentBoxInput.setHint(R.string.item_details_tabs_chat_send_message_text)

        binding.commentBoxContent.visibility = if (state.isVisible) View.VISIBLE else View.GONE
        binding.sendButton.background = ThemeManager.getAttributeDrawable(context, R.attr.accentButtonArrowUpBackground)
        binding.sendButton.text = ""
    }
}
