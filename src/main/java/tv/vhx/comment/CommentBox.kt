package tv.vhx.comment

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import tv.vhx.databinding.CommentBoxLayoutBinding
import tv.vhx.extension.addOnTextChangedListener
import tv.vhx.extension.hideKeyboard

/**
 * The inline input of a comments, live chat or Q&A tab: a text field, a send button and, where
 * questions may be asked anonymously, the switch for it. Input goes to the callbacks of the
 * state last rendered.
 */
open class CommentBox @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    data class State(
        val text: CharSequence? = null,
        val isVisible: Boolean = true,
        val isPosting: Boolean = false,
        val canPostAnonymously: Boolean = false,
        val isAnonymous: Boolean = false,
        val onAnonymousCheckChange: (Boolean) -> Unit = {},
        val onTextChanged: (CharSequence?) -> Unit = {},
        val onSendButtonPressed: () -> Unit = {}
    )

    protected val binding = CommentBoxLayoutBinding.inflate(LayoutInflater.from(context), this, true)

    private var state = State()

    init {
        binding.commentBoxInput.addOnTextChangedListener { text ->
            state.onTextChanged(text)
            updateText(binding, text?.toString() ?: "", false)
        }
        binding.anonymousSwitch.setOnCheckedChangeListener { _, isChecked -> state.onAnonymousCheckChange(isChecked) }
        binding.sendButton.setOnClickListener { state.onSendButtonPressed() }
        updateText(binding, "", false)
    }

    open fun render(state: State) {
        this.state = state
        // Setting the text that is already there would only move the cursor back.
        if (binding.commentBoxInput.text.toString() != state.text?.toString().orEmpty()) {
            binding.commentBoxInput.setText(state.text)
        }
        binding.commentBoxInput.isEnabled = !state.isPosting
        binding.switchContainer.visibility = if (state.canPostAnonymously) VISIBLE else GONE
        binding.divider.visibility = if (state.canPostAnonymously) GONE else VISIBLE
        binding.anonymousSwitch.isChecked = state.isAnonymous
    }

    fun hideKeyboard() = binding.commentBoxInput.hideKeyboard()
}

/**
 * The send button takes only text with something in it; on live engagement, where the button is
 * a bare arrow, it also dims while there is nothing to send.
 */
fun updateText(binding: CommentBoxLayoutBinding, text: String, isOnLiveEngagement: Boolean) {
    binding.sendButton.isEnabled = text.isNotBlank()
    binding.sendButton.alpha = if (isOnLiveEngagement && text.isBlank()) 0.4f else 1f
}
