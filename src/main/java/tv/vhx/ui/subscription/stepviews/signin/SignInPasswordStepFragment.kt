/*
 * Collects the password for the email stored in preferences and drives this sign-in step. The
 * field's validator and text listeners keep the continue button enabled only while
 * Password.isValidPassword accepts the text, and all three buttons route through onButtonPressed.
 * Continue first runs isNotForChangingServer, then asks the AuthViewModel to authenticate and
 * turns the result into a step event or a password recovery dialog. The magic link and forgot
 * password buttons only send step events.
 */
package tv.vhx.ui.subscription.stepviews.signin

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.viewModels
import io.reactivex.rxkotlin.addTo
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.Obfuscator
import tv.vhx.api.analytics.Screen
import tv.vhx.api.models.authentication.AuthenticationResponse
import tv.vhx.api.models.subscription.Password
import tv.vhx.dialog.showPasswordRecoveryDialog
import tv.vhx.extension.applyBorderIfNeeded
import tv.vhx.extension.hideKeyboard
import tv.vhx.extension.onClick
import tv.vhx.ui.access.AuthViewModel
import tv.vhx.ui.subscription.stepviews.StepFragment
import tv.vhx.ui.subscription.utils.dismissKeyboardOnTouchFor
import tv.vhx.ui.subscription.utils.LineEditText
import tv.vhx.util.SwitchApiBaseUrl

internal class SignInPasswordStepFragment: StepFragment() {
    /**
     * The owner is the parent fragment, so this step gets the same AuthViewModel instance as any
     * other fragment that scopes it to that parent.
     */
    private val viewModel: AuthViewModel by viewModels(
        ownerProducer = { requireParentFragment() }
    )

    private var passwordField: LineEditText? = null
    private var forgotPasswordButton: TextView? = null
    private var continueButton: View? = null
    private var magicLinkButton: View? = null

    override val screen = Screen.LOGIN

    override fun createContentView(container: ViewGroup) {
        View.inflate(context, R.layout.subscription_sign_in_password_layout, container)

        forgotPasswordButton = findViewById<TextView>(R.id.sign_in_forgot_password_button)?.also {
            it.onClick { view -> onButtonPressed(view) }
        }

        continueButton = findViewById<View>(R.id.sign_in_password_continue)?.also {
            it.applyBorderIfNeeded()
            it.onClick { view -> onButtonPressed(view) }
        }

        magicLinkButton = findViewById<View>(R.id.sign_in_password_magic_link_button)?.also {
            it.applyBorderIfNeeded()
            it.onClick { view -> onButtonPressed(view) }
        }

        passwordField = findViewById<LineEditText>(R.id.sign_in_password_field)?.let {
            contentContainerView?.dismissKeyboardOnTouchFor(listOf(it.editText))
            // The validator also refreshes the button, so every validation pass keeps the enabled
            // state in step with the current text.
            it.setTextValidator { text ->
                updateContinueButtonState()
                return@setTextValidator Password.isValidPassword(text)
            }
            it.onTextChangedAction = { _ ->
                updateContinueButtonState()
            }
            // The done key always tries continue, but the keyboard is hidden only for a valid
            // password, so invalid text stays editable and falls through to the recovery dialog
            // branch below.
            it.onEditingDoneAction = { text, _ ->
                if (Password.isValidPassword(text)) {
                    it.editText?.hideKeyboard()
                }
                onButtonPressed(continueButton)
            }
            it.errorMessage = null
            return@let it
        }
        setTitle(R.string.subscription_sign_in_title_text)
        // Sets the starting enabled state before any typing, since the listeners only react to
        // later changes.
        updateContinueButtonState()
    }

    private fun updateContinueButtonState() {
        continueButton?.isEnabled = Password.isValidPassword(passwordField?.text)
    }

    /* Button actions */
    private fun onButtonPressed(view: View?) {
        when (view) {
            continueButton -> {
                val password = passwordField?.text
                val email = VHXApplication.preferences.subscriptionEmail
                // Returns without feedback when no email is saved, or when isNotForChangingServer
                // returns false, which happens only if the password matches the special value and
                // SwitchApiBaseUrl.check accepts the email.
                if (email == null || !isNotForChangingServer(password, this, email)) return
                val unsuccessfulAuthentication = {
                    showPasswordRecoveryDialog {
                        sendStepEvent("AuthGateFragment.forgotPassword")
                    }
                }
                if (passwordField?.validate() == true && password != null) {
                    showLoading()
                    // Only Authenticated and MagicLink results move the flow on. Any other result,
                    // including a null result alongside an error, hides the loading indicator
                    // through uiHandler and shows the recovery dialog, whose action sends the
                    // forgotPassword event. The subscription is added to compositeDisposable so it
                    // is released with the fragment's other disposables.
                    viewModel.authenticate(password).subscribe { result, error ->
                        if (result is AuthenticationResponse.Result.Authenticated) {
                            sendStepEvent("AuthGateFragment.oauthTokenReceived")
                        } else if(result is AuthenticationResponse.Result.MagicLink) {
                            sendStepEvent("AuthGateFragment.magicLinkRequested")
                        } else {
                            VHXApplication.uiHandler.post {
                                hideLoading()
                            }
                            unsuccessfulAuthentication()
                        }
                    }.addTo(compositeDisposable)
                } else {
                    unsuccessfulAuthentication()
                }
            }
            magicLinkButton -> {
                sendStepEvent("AuthGateFragment.magicLinkRequested")
            }
            forgotPasswordButton -> {
                sendStepEvent("AuthGateFragment.forgotPassword")
            }
        }
    }

    private fun isNotForChangingServer(password: String?, signInPasswordFragment: SignInPasswordStepFragment, email: String): Boolean {
        return password != Obfuscator.strDecrypt(ENCRYPTED_PASSWORD) || !SwitchApiBaseUrl.check(email) {
            signInPasswordFragment.homeActivity?.signOut()
        }
    }

    companion object {
        private const val ENCRYPTED_PASSWORD = "qC+Y87S+iJ+xWtiai2CoWg=="
    }
}
