/*
 * Shows a bottom-sheet comment input as a fragment held by the activity's fragment manager, driven
 * by a State whose callbacks pass text edits, anonymous-switch changes and send taps back to the
 * caller. The companion's show removes any earlier instance found under the same tag before adding
 * a new one, and it assigns the state before the commit so onViewCreated can render it. The
 * listeners read the state field each time they fire. The sheet closes itself when the fragment
 * pauses or when the keyboard goes from shown to hidden.
 */
package tv.vhx.comment

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import java.util.concurrent.TimeUnit
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.databinding.CommentBoxLayoutBinding
import tv.vhx.extension.addOnTextChangedListener
import tv.vhx.extension.hideKeyboard
import tv.vhx.util.ui.dialog.expand
import tv.vhx.util.ui.theme.ThemeManager

class CommentBoxDialog : BottomSheetDialogFragment() {

    companion object {
        const val TAG = "CommentBoxDialog"

        /**
         * Returns null, and shows nothing, when the context is not an AppCompatActivity.
         */
        fun show(context: Context, state: State): CommentBoxDialog? {
            return (context as? AppCompatActivity)?.let {
                val fragmentManager = it.supportFragmentManager
                dismiss(context)

                CommentBoxDialog().apply {
                    this.state = state
                    fragmentManager.beginTransaction()
                        .add(this, TAG)
                        .commit()
                }
            }
        }

        /**
         * Besides dismissing, it removes the fragment in its own transaction; a fragment under
         * this tag of another type is left alone.
         */
        fun dismiss(context: Context) {
            (context as? AppCompatActivity)?.let {
                val fragmentManager = it.supportFragmentManager
                fragmentManager.findFragmentByTag(TAG)?.let { f ->
                    if (f is CommentBoxDialog) {
                        f.dismiss()
                        fragmentManager.beginTransaction().remove(f).commit()
                    }
                }
            }
        }
    }

    /**
     * Every callback defaults to a no-op, so a caller only sets the events it cares about.
     */
    data class State(
        val text: CharSequence? = null,
        val hint: CharSequence? = "",
        val user: User = User(),
        val isOnLiveEngagement: Boolean = false,
        val canPostAnonymously: Boolean = false,
        val isAnonymous: Boolean = false,
        val onAnonymousCheckChange: (Boolean) -> Unit = {},
        val onTextChanged: (CharSequence?) -> Unit = {},
        val onSendButtonPressed: () -> Unit = {}
    ) {
        data class User(
            val name: String = "",
            val avatarUrl: String? = null
        )
    }

    private var _binding: CommentBoxLayoutBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; reading it outside that window throws
     * through the !! operator.
     */
    private val binding get() = _binding!!

    /**
     * Holds the keyboard visibility seen at the last insets pass; it is reset for each new view,
     * so the first pass cannot close the sheet.
     */
    private var wasVisible = false

    /**
     * Setting this field does not redraw the sheet; call render for that.
     */
    var state: State = State()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The theme follows the preference only at creation, so a later preference change needs a
        // new instance.
        val theme = if (VHXApplication.preferences.useLightTheme) R.style.CommentBoxDialogLightTheme else R.style.CommentBoxDialogTheme
        setStyle(STYLE_NORMAL, theme)
    }

    override fun onPause() {
        super.onPause()
        dismiss()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)

        (dialog as? BottomSheetDialog)?.behavior?.apply {
            // Swiping cannot close the sheet; it closes through the keyboard, a pause or dismiss.
            isDraggable = false
        }

        return dialog
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = CommentBoxLayoutBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        wasVisible = false

        dialog?.apply {
            // This replaces the fragment's own dismiss listener, so it is called from here to
            // remove the fragment once the dialog is gone.
            setOnDismissListener {
                binding.commentBoxInput.hideKeyboard()
                this@CommentBoxDialog.onDismiss(it)
            }
            expand(this@CommentBoxDialog)
        }

        // Close the dialog once the keyboard goes from shown to hidden
        ViewCompat.setOnApplyWindowInsetsListener(view) { _, insets ->
            val isKeyboardVisible = insets.isVisible(WindowInsetsCompat.Type.ime())

            // For example, a pass with the keyboard shown sets wasVisible to true, and a later
            // pass with it hidden dismisses the sheet; a first pass with it hidden only records
            // false.
            if (wasVisible && !isKeyboardVisible) {
                dismiss()
            }

            wasVisible = isKeyboardVisible

            insets
        }

        binding.commentBoxInput.addOnTextChangedListener({ text ->
            state.onTextChanged(text)

            // A null text reaches updateText as an empty string.
            updateText(binding, text?.toString() ?: "", state.isOnLiveEngagement)
        })

        binding.anonymousSwitch.isChecked = state.isAnonymous
        binding.anonymousSwitch.setOnCheckedChangeListener { _, isChecked ->
            state.onAnonymousCheckChange(isChecked)
        }

        // Ignore repeated taps on the send button within one second
        val clickDebounce = TimeUnit.SECONDS.toMillis(1)
        // This timestamp lives in the listener's closure and changes only on accepted taps. For
        // example, taps at 5000, 5600 and 6000 ms fire, are ignored and fire, because 6000 − 5000
        // = 1000 meets the limit.
        var lastClickTime = 0L
        binding.sendButton.setOnClickListener {
            val now = SystemClock.elapsedRealtime()
            if (now - lastClickTime >= clickDebounce) {
                lastClickTime = now
                state.onSendButtonPressed()
            }
        }

        render(state = state)
    }

    /**
     * Replaces whatever is typed with state.text and gives the input focus.
     */
    fun render(state: State) {
        binding.commentBoxInput.isEnabled = true
        binding.commentBoxInput.setText(state.text)
        binding.commentBoxInput.hint = state.hint
        binding.commentBoxInput.requestFocusFromTouch()
        // The switch and the divider are always shown in opposite states.
        binding.switchContainer.visibility = if (state.canPostAnonymously) View.VISIBLE else View.GONE
        binding.divider.visibility = if (state.canPostAnonymously) View.GONE else View.VISIBLE

        // The button styling is applied only when this is true; a later render with false does not
        // undo it.
        if (state.isOnLiveEngagement) {
            binding.sendButton.background = ThemeManager.getAttributeDrawable(context, R.attr.accentButtonArrowUpBackground)
            binding.sendButton.text = ""
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropped here because the view can be destroyed while the fragment lives on.
        _binding = null
    }
}
