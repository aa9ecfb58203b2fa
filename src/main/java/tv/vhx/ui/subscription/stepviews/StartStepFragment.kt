/*
 * Builds the first step of the subscription gate, with sign up, sign in, restore purchase and, on
 * the welcome gate, browsing without an account. createContentView inflates the layout, picks the
 * TV or phone button variants, applies branding flags that hide or show options, and wires D-pad
 * focus between the buttons. Sign up, sign in and restore each open a parental gate first. The
 * observer set in onViewCreated runs the matching step only after a correct answer, keyed by the
 * event name passed when the gate was shown. The subscribe button title is recomputed on resume
 * and whenever billing products arrive.
 */
package tv.vhx.ui.subscription.stepviews

import android.os.Bundle
import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.Screen
import tv.vhx.api.client.remote.AccessApiClient
import tv.vhx.api.models.subscription.CustomerWithOAuth
import tv.vhx.billing.SubscriptionsBillingProducts
import tv.vhx.extension.applyBorderIfNeeded
import tv.vhx.extension.onClick
import tv.vhx.home.HomeActivity
import tv.vhx.interactors.parentalgate.ParentalGateInteractor
import tv.vhx.tv.home.TvHomeActivity
import tv.vhx.ui.access.GateFragment
import tv.vhx.ui.access.RestoreStepFragment
import tv.vhx.ui.subscription.TvIasActionView
import tv.vhx.ui.subscription.utils.IconDescriptionButton
import tv.vhx.util.Branded
import tv.vhx.util.Device
import tv.vhx.util.ui.theme.ThemeManager

class StartStepFragment : RestoreStepFragment() {

    //region Properties
    override val screen: Screen
        get() = arguments?.getString(SCREEN_ARGUMENT_KEY)?.let { Screen.valueOf(it) } ?: Screen.ROADBLOCK ?:
            throw IllegalStateException("Use newInstance to create a StartStepFragment")

    /**
     * These views are looked up in createContentView and stay null until it runs, so every use
     * goes through a safe call.
     */
    private var signUpButton: View? = null
    private var browseButton: View? = null
    private var signInButton: View? = null
    private var restoreButton: View? = null
    private var contactButton: TextView? = null
    private var termsTextView: TextView? = null

    // Showing the browse option also rewires the D-pad focus between sign in and restore
    private var isBrowseOptionVisible: Boolean
        get() = browseButton?.visibility == View.VISIBLE
        set(value) {

            // If the browse button is missing from the layout, nothing changes, including the
            // focus links. When visible, sign in moves down to browse and restore moves up to
            // browse. When hidden, sign in and restore point straight at each other, so the D-pad
            // never lands on a gone view.
            browseButton?.let { button ->

                val visibility = if (value) {
                    signInButton?.nextFocusDownId = button.id
                    restoreButton?.nextFocusUpId = button.id
                    View.VISIBLE
                } else {
                    signInButton?.let { signIn ->
                        restoreButton?.nextFocusUpId = signIn.id
                    }

                    restoreButton?.let { restore ->
                        signInButton?.nextFocusDownId = restore.id
                    }

                    View.GONE
                }

                button.visibility = visibility
            }
        }
    //endregion

    //region Lifecycle
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Registered with this fragment as lifecycle owner, so the callback only reacts while the
        // fragment is started and is removed when it is destroyed.
        activity?.onBackPressedDispatcher?.addCallback(this, onBackPressedCallback)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Parental gate answers arrive here, and a wrong answer does nothing. The eventName tells
        // which button opened the gate, and each action waits until the gate has closed before it
        // runs.
        ParentalGateInteractor.answerResultLiveData.observe(viewLifecycleOwner, Observer { result ->

            if (result.isCorrect) {
                when (result.eventName) {
                    SIGN_UP -> ParentalGateInteractor.executeActionAfterParentalGateIsClosed(parentFragmentManager) {
                        // The step starts in a coroutine on the main dispatcher in this fragment's
                        // lifecycle scope, so it is cancelled if the fragment is destroyed first.
                        lifecycleScope.launch(Dispatchers.Main) {
                            startStepSignUp()
                        }
                    }
                    SIGN_IN -> ParentalGateInteractor.executeActionAfterParentalGateIsClosed(parentFragmentManager) {
                        lifecycleScope.launch(Dispatchers.Main) {
                            startStepSignIn()
                        }
                    }
                    RESTORE_ACCOUNT -> {
                        ParentalGateInteractor.executeActionAfterParentalGateIsClosed(parentFragmentManager) {
                            // Starts the inherited purchase verification in this fragment's
                            // lifecycle scope.
                            verifyPurchase(lifecycleScope)
                        }
                    }
                }
            }
        })
    }
    //endregion

    //region Back navigation
    private val onBackPressedCallback = object : OnBackPressedCallback(Device.isTv()) {
        // Enabled only on TV, where going back turns browsing on. It disables itself before
        // calling onBackPressed again, so the dispatcher hands the press to the next handler
        // instead of back to this one.
        override fun handleOnBackPressed() {
            VHXApplication.preferences.browsingEnabled = true
            isEnabled = false
            activity?.onBackPressed()
        }
    }

    override fun onResume() {
        super.onResume()
        // Reread on every resume so the title matches the unsent receipt data stored in
        // preferences at that moment.
        updateSubscribeButton()
    }

    override fun onNoCustomerAssociatedFound() {
        sendStepEvent(GateFragment.SIGN_UP_REQUESTED)
    }

    override fun onCustomerAssociatedFound(customer: CustomerWithOAuth) {
        authViewModel.signCustomerIn(customer)
        // Clears the shared customer value once it has been used to sign in.
        AccessApiClient.customerLiveData.value = null
        sendStepEvent("GateFragment.restoreRequested")
    }
    //endregion

    //region RestoreStepFragment
    override fun createContentView(container: ViewGroup) {
        // Adds the layout to the container supplied by the base class; the findViewById calls
        // below search the views it brings in.
        View.inflate(context, R.layout.subscription_start_layout, container)

        val logoResId = ThemeManager.getAttributeDrawableResId(context, R.attr.floatingLogo)
        logoDrawable = (context?.let { context ->
            ContextCompat.getDrawable(context, logoResId) })

        signUpButton = findViewById(R.id.start_sign_up_button)
        signUpButton?.onClick {
            ParentalGateInteractor.showParentalGate(parentFragmentManager, SIGN_UP)
        }

        browseButton = findViewById(R.id.start_browse_button)
        browseButton?.applyBorderIfNeeded()
        browseButton?.onClick {
            VHXApplication.preferences.browsingEnabled = true
            hostActivity?.onBackPressed()
        }

        // The TV and phone layouts use different ids for the restore button.
        restoreButton = when (Device.isTv()) {
            true -> findViewById(R.id.start_restore_button)
            false -> findViewById(R.id.restore_purchase_button)
        }
        restoreButton?.onClick {
            ParentalGateInteractor.showParentalGate(parentFragmentManager, RESTORE_ACCOUNT)
        }

        // When sign up is disabled, a separate sign-in-only button is used. Its id is worked out
        // first so the focus links from sign up and browse can point at it before the view is
        // fetched.
        val signInButtonId = when(Branded.disableSignUp) {
            true -> R.id.start_sign_in_only_sign_in_button
            false -> R.id.start_sign_in_button
        }

        signUpButton?.nextFocusDownId = signInButtonId
        browseButton?.nextFocusUpId = signInButtonId

        signInButton = findViewById<View>(signInButtonId)?.apply {
            applyBorderIfNeeded()
            onClick {
                ParentalGateInteractor.showParentalGate(parentFragmentManager, SIGN_IN)
            }
            // Shown for whichever of the two sign-in ids was chosen.
            visibility = View.VISIBLE
        }

        // Sign-in-only branding hides the sign_in_content group. Otherwise the sign in and restore
        // labels are underlined when they are TextViews; other view types are skipped by the safe
        // casts.
        if (Branded.disableSignUp) {
            findViewById<LinearLayout>(R.id.sign_in_content)?.visibility = View.GONE
        } else {
            (signInButton as? TextView)?.underlineText()
            (restoreButton as? TextView)?.underlineText()
        }

        ThemeManager.tintBackground(signInButton, signUpButton, restoreButton, browseButton)
        updateSubscribeButton()

        signUpButton?.applyBorderIfNeeded()

        termsTextView = findViewById(R.id.start_terms)
        setupPhoneDisclaimer(R.string.subscription_start_terms_text)

        setTitle(VHXApplication.context.getString(R.string.subscription_start_title_text, Branded.appName))

        if (Branded.isFree()) {
            setDescription(VHXApplication.context.getString(R.string.subscription_description_text_avod))
            termsTextView?.visibility = View.VISIBLE
            contactButton?.visibility = View.VISIBLE
        } else {
            setDescription(VHXApplication.context.getString(R.string.subscription_start_description_text))
            // Paid apps refresh the button title when billing products arrive, and on TV also the
            // description. A null value is ignored.
            billingViewModel.subscriptionsLiveData.observe(viewLifecycleOwner, Observer { products ->
                products?.let {

                    if (Device.isTv()) {
                        updateTvDescriptionText(products)
                    }

                    updateSubscribeButton()
                }
            })
        }

        // If we are branded with disabled SignUp
        if(Branded.disableSignUp) {
            // Runs after the free/paid branch, so this description replaces whichever one was set
            // there. The terms become INVISIBLE rather than GONE, so they keep their space.
            setDescription(VHXApplication.context.getString(R.string.subscription_start_description_text_sign_in_only))
            signUpButton?.visibility = View.GONE
            termsTextView?.visibility = View.INVISIBLE
        }


        // INVISIBLE rather than GONE, so a hidden restore button still takes up its space in the
        // layout.
        restoreButton.run {
            if (Branded.hasRestoreButton) {
                this?.visibility = View.VISIBLE
            } else {
                this?.visibility = View.INVISIBLE
            }
        }

        // Set after all buttons are found, because the setter rewires focus between sign in and
        // restore. For example, WELCOME_GATE gives true and shows browse, while any other screen
        // hides it.
        isBrowseOptionVisible = screen == Screen.WELCOME_GATE

        // The TV gate lists the terms and privacy addresses under its buttons.
        if (Device.isTv()) setupTvDisclaimer(R.string.subscription_start_terms_text)
    }

    /**
     * Prefers the cheapest plan with a free trial, filling in app name, trial period, price and
     * duration. If that plan has no durationText, the method returns without changing the
     * description and never tries cheapestPlan. Without a trial plan, it uses cheapestPlan's price
     * and duration, and again skips when durationText is null.
     */
    private fun updateTvDescriptionText(subscriptions: SubscriptionsBillingProducts) {
        subscriptions.cheapestPlanWithFreeTrial?.let { cheapestPlanWithFreeTrial ->
            setDescription(
                    VHXApplication.context.getString(R.string.subscription_start_description_tv_text, Branded.appName,
                            cheapestPlanWithFreeTrial.trialPeriod.toString(),
                            cheapestPlanWithFreeTrial.price,
                            cheapestPlanWithFreeTrial.durationText ?: return))
            return
        }

        subscriptions.cheapestPlan?.let { cheapestPlan ->
            setDescription(
                    VHXApplication.context.getString(R.string.subscription_start_description_no_trial_tv_text,
                            cheapestPlan.price,
                            cheapestPlan.durationText ?: return))
        }
    }

    /**
     * Picks the first matching title in this order: pending receipt, any other unsent receipt,
     * free app, free trial, plain subscribe. For example, an unsent receipt whose isPending is
     * null counts as not pending, so it gets the resume registration title.
     */
    private fun updateSubscribeButton() {

        val unsentReceiptData = VHXApplication.preferences.getUnsentReceiptData()

        val subscribeButtonTitle = when {

            unsentReceiptData != null && unsentReceiptData.isPending == true -> {
                VHXApplication.context.getString(R.string.subscription_tvod_purchase_pending_button)
            }

            unsentReceiptData != null -> {
                VHXApplication.context.getString(R.string.subscription_resume_registration_button)
            }

            Branded.isFree() -> {
                VHXApplication.context.getString(R.string.subscription_start_create_account_button_avod)
            }

            Branded.freeTrial -> {
                VHXApplication.context.getString(R.string.subscription_create_account_button_free_trial)
            }

            else -> {
                VHXApplication.context.getString(R.string.subscription_subscribe_button)
            }
        }

        // The sign-up view is a different class on TV than elsewhere; a view of the wrong type is
        // skipped by the safe cast and keeps its title.
        when (Device.type) {
            Device.Type.TV -> {
                val button = signUpButton as? TvIasActionView
                button?.title = subscribeButtonTitle
            }
            else -> {
                val button = signUpButton as? IconDescriptionButton
                button?.setTitle(subscribeButtonTitle)
            }
        }
    }

    /**
     * Null when the activity is not the home activity for the current device type; the browse
     * button then only sets the preference.
     */
    private val hostActivity: AppCompatActivity?
        get() {
            return when (Device.isTv()) {
                true -> activity as? TvHomeActivity
                false -> activity as? HomeActivity
            }
        }

    /**
     * Wraps the current text in one span covering all of it. Text set later replaces the span.
     */
    private fun TextView.underlineText() {
        val spannable = SpannableString(this.text)
        spannable.setSpan(UnderlineSpan(), 0, this.text.length, 0)
        this.text = spannable
    }
    //endregion

    enum class Option {
        SIGN_UP,
        BROWSE,
        SIGN_IN,
        RESTORE
    }

    companion object {
        const val SCREEN_ARGUMENT_KEY = "StartStepFragment.screen"

        /**
         * Stores only the screen's name; the screen getter turns it back into a Screen.
         */
        fun newInstance(screen: Screen): StartStepFragment {
            return StartStepFragment().apply {
                arguments = bundleOf(
                    SCREEN_ARGUMENT_KEY to screen.name
                )
            }
        }

        /**
         * Event names passed to the parental gate and matched in the answer observer in
         * onViewCreated.
         */
        const val SIGN_UP = "StartStepFragment.signUp"
        const val SIGN_IN = "StartStepFragment.signIn"
        const val RESTORE_ACCOUNT = "StartStepFragment.restoreAccount"
    }
}
