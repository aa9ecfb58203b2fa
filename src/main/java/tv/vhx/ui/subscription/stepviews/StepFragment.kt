/*
 * Base screen for one step of a subscription flow: it inflates a shared step layout and hands its
 * content container to subclasses through createContentView. View properties look up views on each
 * access, so they are null before the view exists or after it is gone. Shared behavior covers
 * title, description and logo display, a delayed loading indicator, fading action buttons on TV,
 * and terms and privacy disclaimers. Steps report outcomes as fragment results keyed by
 * GateFragment.STEP_EVENT. Subscriptions added to compositeDisposable are cleared in onDestroy.
 */
package tv.vhx.ui.subscription.stepviews

import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.AbsoluteSizeSpan
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.annotation.StringRes
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.fragment.app.setFragmentResult

import com.commit451.gitlab.util.InternalLinkMovementMethod

import io.reactivex.disposables.CompositeDisposable

import tv.vhx.BaseFragment
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.extension.fadeIn
import tv.vhx.extension.fadeOut
import tv.vhx.extension.linkify
import tv.vhx.tv.home.library.TvLibraryEmptyFragment
import tv.vhx.ui.access.GateFragment
import tv.vhx.tv.home.settings.TvSettingsFragment
import tv.vhx.util.Branded
import tv.vhx.util.Device
import tv.vhx.util.ToastHelper
import tv.vhx.util.connectivity.NetworkHelper
import tv.vhx.util.ui.WebViewActivity

abstract class StepFragment : BaseFragment() {
    /* ----------------------------------------------
     * Properties
     * ---------------------------------------------- */
    private val logoImageView: ImageView? get() = findViewById(R.id.subscription_step_logo)
    /**
     * Each getter calls findViewById every time it is read, so callers use safe calls and get null
     * whenever the view hierarchy is not present.
     */
    protected val progressBar: View? get() = findViewById(R.id.subscription_progress_bar)
    protected val contentView: ViewGroup? get() = findViewById(R.id.subscription_step_content)
    val titleTextView: TextView? get() = findViewById(R.id.subscription_step_title)
    val descriptionTextView: TextView? get() = findViewById(R.id.subscription_step_description)
    protected val fullDisclaimerTextView: TextView? get() = findViewById(R.id.subscription_step_disclaimer)
    val contentContainerView: RelativeLayout? get() = findViewById(R.id.subscription_step_container_content)

    /**
     * Starts from the layout XML, makes the content container wrap its content and shows the logo.
     * It is lazy, so the context is read on first use in the logoDrawable setter rather than at
     * construction.
     */
    private val imageViewVisibleConstraints by lazy {
        ConstraintSet().apply {
            clone(context, R.layout.subscription_step_view_layout)
            constrainHeight(R.id.subscription_step_container_content, ConstraintSet.WRAP_CONTENT)
            setVisibility(R.id.subscription_step_logo, View.VISIBLE)
        }
    }
    /**
     * Holds the plain XML constraints, so applying it puts every constrained view back to its
     * inflated state, including the logo's own visibility.
     */
    private val imageViewHiddenConstraints by lazy {
        ConstraintSet().apply {
            clone(context, R.layout.subscription_step_view_layout)
        }
    }

    /**
     * Set by showLoading and cleared by hideLoading. The delayed progress bar task reads it, so a
     * hide that comes before loadingDelay ends keeps the bar from appearing.
     */
    private var isLoading: Boolean = false
    protected val compositeDisposable = CompositeDisposable()

    var eventName: String? = null

    /**
     * On TV the setter does nothing. Elsewhere a non-null value applies the visible constraints
     * and then sets the image, but only if the logo view exists. A null value only applies the
     * hidden constraints and leaves the old drawable in the view, so the getter can still return
     * it.
     */
    var logoDrawable: Drawable?
        get() = logoImageView?.drawable
        set(value) {
            if (!Device.isTv()) {
                val layout = findViewById<ConstraintLayout>(R.id.subscription_step_root)
                if (value != null) {
                    logoImageView?.let {
                        layout?.let { root -> imageViewVisibleConstraints.applyTo(root) }
                        it.setImageDrawable(value)
                    }
                } else {
                    layout?.let { imageViewHiddenConstraints.applyTo(it) }
                }
            }
        }

    var title: CharSequence?
        get() = titleTextView?.text
        set(value) {
            // A null, empty or whitespace-only value hides the view. For example, "  " leaves the
            // title GONE while the getter still returns "  ".
            titleTextView?.text = value
            titleTextView?.visibility = if (value.isNullOrBlank()) View.GONE else View.VISIBLE
        }

    var description: CharSequence?
        get() = descriptionTextView?.text
        set(value) {
            descriptionTextView?.text = value
            descriptionTextView?.visibility = if (value.isNullOrBlank()) View.GONE else View.VISIBLE
        }

    /**
     * Milliseconds showLoading waits before fading in the progress bar; subclasses may change it.
     */
    protected var loadingDelay = 2000L

    /* ----------------------------------------------
     * Lifecycle
     * ---------------------------------------------- */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? = View.inflate(context, R.layout.subscription_step_view_layout, null)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The root is inflated without a parent, so its layoutParams can be null here; in that
        // case the safe calls skip both assignments.
        view.layoutParams?.width = ViewGroup.LayoutParams.MATCH_PARENT
        view.layoutParams?.height = ViewGroup.LayoutParams.MATCH_PARENT

        // Keeps the bar invisible until a delayed showLoading task fades it in.
        progressBar?.alpha = 0f
        progressBar?.visibility = View.GONE

        when (Device.getType()) {
            Device.Type.TV -> {
                // Any branded color other than exactly Color.BLACK gives white text; black gives
                // the light theme's primary text color. The title, description and disclaimer all
                // use the chosen color.
                val logoBgColor = Branded.getTvIasGateTextColor()
                val logoTextColor = if (logoBgColor != Color.BLACK) {
                    VHXApplication.getColor(R.color.white)
                } else {
                    VHXApplication.getColor(R.color.light_theme_primary_text_color)
                }
                titleTextView?.apply {
                    setTextColor(logoTextColor)
                }
                descriptionTextView?.apply {
                    setTextColor(logoTextColor)
                }
                fullDisclaimerTextView?.apply {
                    setTextColor(logoTextColor)
                }
            }
            Device.Type.TABLET -> {
                titleTextView?.maxLines = 2
            }
            else -> {
            }
        }

        // Applies the hidden logo constraints on non-TV devices before subclass content is built;
        // on TV this assignment has no effect.
        logoDrawable = null

        // If the content container cannot be found, the method returns without calling
        // createContentView.
        createContentView(contentView ?: return)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Clones the live layout rather than the XML so runtime changes such as logo visibility
        // survive. Only the logo height is reset, from a dimension that may differ per
        // configuration.
        val layout = findViewById<ConstraintLayout>(R.id.subscription_step_root) ?: return
        val height = resources.getDimension(R.dimen.subscription_logo_height).toInt()
        ConstraintSet().apply {
            clone(layout)
            constrainHeight(R.id.subscription_step_logo, height)
        }.applyTo(layout)
    }

    override fun onResume() {
        super.onResume()
        // On TV the root view takes focus on resume, except in these two subclasses.
        if (Device.isTv() && this !is TvLibraryEmptyFragment && this !is TvSettingsFragment) {
            view?.requestFocus()
        }
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // A step shown again always leaves the loading state, even if no loading was running.
        if (!hidden) {
            hideLoading()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        compositeDisposable.clear()
    }

    /* ----------------------------------------------
     * Public methods
     * ---------------------------------------------- */
    abstract fun createContentView(container: ViewGroup)

    // region Action buttons

    open fun showActionButtons() {
        if (Device.getType() == Device.Type.TV) {
            contentView?.fadeIn()

            // Focus is requested in a posted task, so it runs after the current layout pass and
            // only if the container did not already have focus.
            if (contentView?.isFocused == false) {
                contentView?.post {
                    contentView?.requestFocus()
                }
            }
        }
    }

    /**
     * On non-TV devices nothing is hidden and onEndAction is called at once, so the update block in
     * updateActionButtons runs there without a fade.
     */
    open fun hideActionButtons(animate: Boolean = true, onEndAction: () -> Unit = {}) {
        // On TV with animate true, onEndAction runs when the fade-out ends. With animate false,
        // the container is hidden immediately and the callback runs at once.
        if (Device.getType() == Device.Type.TV) {
            if (animate) {
                contentView?.fadeOut { onEndAction() }
            } else {
                contentView?.alpha = 0f
                contentView?.visibility = View.INVISIBLE
                onEndAction()
            }
        } else {
            onEndAction()
        }
    }

    fun updateActionButtons(updateBlock: () -> Unit) {
        // Hide, then update, then show. On TV this means the change happens while the buttons are
        // faded out.
        hideActionButtons {
            updateBlock.invoke()
            showActionButtons()
        }
    }

    /**
     * Show error toast with other message, if no connection is available
     */
    open fun showNetworkError() {
        // If a network is reported available, the failure is shown as a connection issue;
        // otherwise the toast says there is no connection.
        ToastHelper.showToast(context, if (NetworkHelper.isNetworkAvailable(context)) {
            R.string.general_errors_connection_issue_message_error
        } else {
            R.string.general_no_connection_error
        })
    }

    // endregion

    // region Loading

    /**
     * Show loading indicator
     */
    open fun showLoading() {
        // The content fades out at once, but the bar waits loadingDelay. With the default 2000 ms,
        // a hideLoading after 500 ms means the bar never appears.
        isLoading = true
        contentView?.fadeOut()

        progressBar?.postDelayed({ // prevent loading on fast responses
            if (isLoading) {
                progressBar?.fadeIn()
            }
        }, loadingDelay)
    }

    /**
     * Hide loading indicator
     */
    open fun hideLoading() {
        // Fades content in and the bar out whether or not the bar was ever shown.
        contentView?.fadeIn()

        progressBar?.fadeOut()
        isLoading = false
    }

    // endregion

    // region Title/Description

    fun setTitle(stringId: Int) {
        // Resolves the string through the application context, so it does not depend on this
        // fragment being attached.
        title = VHXApplication.getContext().getString(stringId)
    }

    fun setDescription(stringId: Int) {
        description = VHXApplication.getContext().getString(stringId)
    }

    fun setTitle(text: String) { title = text }

    fun setDescription(text: String) { description = text }

    // endregion
    open val allowNavigation: Boolean get() = true

    // region Control methods

    override fun onBackPressed(): Boolean {
        return false
    }

    /**
     * Defaults to false; subclasses return true to signal that they animate themselves.
     */
    open fun handleOwnAnimations(): Boolean = false

    // endregion

    // region Events

    protected fun sendStepEvent(event: String, bundle: Bundle = Bundle()) {
        // The same key is used for the bundle entry and the result request key. The caller's
        // bundle is modified in place.
        bundle.putString(GateFragment.STEP_EVENT, event)
        setFragmentResult(GateFragment.STEP_EVENT, bundle)
    }

    // endregion

    // region Disclaimer

    protected fun setupPhoneDisclaimer(
        @StringRes disclaimerResId: Int,
        disclaimerTextViewId: Int = R.id.start_terms,
        hasCookiePolicy: Boolean = true
    ) {
        // Does nothing if no TextView has the given id. The cookie label can appear in the
        // sentence, but only the terms and privacy labels get links.
        findViewById<TextView>(disclaimerTextViewId)?.let { disclaimerTextView ->
            val termsOfServiceText = VHXApplication.getContext().getString(R.string.general_terms_of_service_text)
            val cookiePolicyText = VHXApplication.getContext().getString(R.string.general_cookie_policy_text)
            val privacyPolicyText = VHXApplication.getContext().getString(R.string.general_privacy_policy_text)
            val policyText = if (hasCookiePolicy) {
                VHXApplication.getContext().getString(R.string.subscription_all_terms_text, termsOfServiceText, cookiePolicyText, privacyPolicyText)
            } else {
                VHXApplication.getContext().getString(R.string.subscription_terms_and_privacy_text, termsOfServiceText, privacyPolicyText)
            }
            disclaimerTextView.text = VHXApplication.getContext().getString(disclaimerResId, policyText)
            disclaimerTextView.linkify(termsOfServiceText, Branded.getTermsOfServiceUrl())
            disclaimerTextView.linkify(privacyPolicyText, Branded.getPrivacyPolicyUrl())

            // Link taps open the URI in WebViewActivity, and returning true marks the tap as
            // handled.
            disclaimerTextView.movementMethod = InternalLinkMovementMethod { uri ->
                disclaimerTextView.context?.let {
                    WebViewActivity.launchFor(it, uri!!)
                }
                true
            }
        }
    }

    protected fun setupTvDisclaimer(
        @StringRes disclaimerResId: Int
    ) {
        // Runs only when the full disclaimer view exists. The description is then capped at six
        // lines with an end ellipsis so the disclaimer fits beside it.
        fullDisclaimerTextView?.let {
            it.text = getSpannableFullDisclaimer(disclaimerResId)
            it.visibility = View.VISIBLE

            descriptionTextView?.let {
                it.maxLines = 6
                it.ellipsize = TextUtils.TruncateAt.END
            }
        }
    }

    private fun getSpannableFullDisclaimer(
        @StringRes disclaimerResId: Int
    ): SpannableString {
        val termsOfServiceText = VHXApplication.getContext().getString(R.string.general_terms_of_service_text)
        val privacyPolicyText = VHXApplication.getContext().getString(R.string.general_privacy_policy_text)
        val policyText = VHXApplication.getString(R.string.subscription_terms_and_privacy_text, termsOfServiceText, privacyPolicyText)
        val disclaimerText = VHXApplication.getString(disclaimerResId, policyText)
        // Layout: the disclaimer, a blank line, then one "label: url" line for terms and one for
        // privacy.
        val text = String.format(
            "%s\n\n%s\n%s", // disclaimer, terms URL, privacy URL
            disclaimerText,
            "$termsOfServiceText: ${Branded.getTermsOfServiceUrl()}",
            "$privacyPolicyText: ${Branded.getPrivacyPolicyUrl()}"
        )
        val spannableString = SpannableString(text)
        // The text begins with the disclaimer, so this span normally runs from its start to the
        // end of the text, sizing the URL lines as well.
        with(text.lastIndexOf(disclaimerText)) {
            val lastPosition = text.length
            spannableString.setSpan(AbsoluteSizeSpan(VHXApplication.getRes().getDimensionPixelSize(R.dimen.tv_ias_step_view_disclaimer_size)), this, lastPosition, 0)
        }
        // lastIndexOf finds the label in the URL line near the end rather than the copy inside the
        // disclaimer sentence, so only the label before each URL is bolded.
        with(text.lastIndexOf(termsOfServiceText)) {
            val lastPosition = this + termsOfServiceText.length
            spannableString.setSpan(StyleSpan(Typeface.BOLD), this, lastPosition, 0)
        }
        with(text.lastIndexOf(privacyPolicyText)) {
            val lastPosition = this + privacyPolicyText.length
            spannableString.setSpan(StyleSpan(Typeface.BOLD), this, lastPosition, 0)
        }
        return spannableString
    }

    // endregion
}
