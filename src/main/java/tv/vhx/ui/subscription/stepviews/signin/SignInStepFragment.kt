/*
 * Collects the email for signing in. The field starts with the email saved in preferences, and its
 * validator and text listeners keep the continue button fully enabled only while the trimmed text
 * is an email. Continue with a valid email saves it and sends the registeredEmail step event;
 * otherwise it asks the field to validate. newInstance can request an automatic press of continue
 * once the view is built.
 */
package tv.vhx.ui.subscription.stepviews.signin

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.extension.applyBorderIfNeeded
import tv.vhx.extension.hideKeyboard
import tv.vhx.extension.isEmail
import tv.vhx.extension.onClick
import tv.vhx.extension.setFullyEnabled
import tv.vhx.ui.subscription.stepviews.StepFragment
import tv.vhx.ui.subscription.utils.dismissKeyboardOnTouchFor
import tv.vhx.ui.subscription.utils.LineEditText

internal class SignInStepFragment: StepFragment() {
    private var emailField: LineEditText? = null
    private var continueButton: View? = null

    /**
     * Trimmed so surrounding spaces neither fail the email check nor get saved. It is null when
     * the field or its text is missing.
     */
    private val inputtedEmail: String? get() =
        emailField?.text?.trim()

    override fun createContentView(container: ViewGroup) {
        View.inflate(context, R.layout.subscription_signin_layout, container)

        continueButton = findViewById<View>(R.id.signin_login)?.also {
            it.onClick { view -> onButtonPressed(view) }
        }
        continueButton?.applyBorderIfNeeded()

        emailField = findViewById<LineEditText>(R.id.signin_email)?.let {
            contentContainerView?.dismissKeyboardOnTouchFor(listOf(it.editText))
            it.editText?.setText(VHXApplication.preferences.subscriptionEmail)
            it.setTextValidator { text ->
                updateContinueButtonState()
                return@setTextValidator text?.trim().isEmail()
            }
            it.onTextChangedAction = { _ ->
                updateContinueButtonState()
            }
            it.onEditingDoneAction = { text, _ ->
                if (text.isEmail()) {
                    it.editText?.hideKeyboard()
                }
                onButtonPressed(continueButton)
            }
            return@let it
        }
        setTitle(R.string.subscription_sign_in_title_text)
        updateContinueButtonState()
        // This runs after the saved email is filled in and the button state is set. An auto
        // sign-in with a stored valid email therefore goes straight to saving and the step event,
        // while an invalid one only triggers validation.
        if (arguments?.getBoolean(AUTO_SIGN_IN) == true) {
            continueButton?.performClick()
        }
    }

    private fun saveSubscriptionEmail() {
        VHXApplication.preferences.subscriptionEmail = inputtedEmail
    }

    private fun updateContinueButtonState() {
        continueButton?.setFullyEnabled(inputtedEmail.isEmail())
    }

    /* Button actions */
    private fun onButtonPressed(view: View?) {
        when (view) {
            continueButton -> {
                if (inputtedEmail.isEmail()) {
                    saveSubscriptionEmail()
                    sendStepEvent("AuthGateFragment.registeredEmail")
                } else {
                    emailField?.validate()
                }
            }
        }
    }

    companion object {
        private const val AUTO_SIGN_IN = "SignInStepFragment.autoSignIn"

        fun newInstance(autoSignIn: Boolean) =
            SignInStepFragment().apply {
                arguments = Bundle().apply {
                    putBoolean(AUTO_SIGN_IN, autoSignIn)
                }
            }
    }
}
