package tv.vhx.ui.access

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentContainerView
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import io.reactivex.Completable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import tv.vhx.BaseFragment
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.PlatformEventType
import tv.vhx.api.analytics.Screen
import tv.vhx.api.client.remote.AccessApiClient
import tv.vhx.billing.BillingViewModel
import tv.vhx.billing.UnsentReceiptData
import tv.vhx.extension.debugLog
import tv.vhx.tv.home.TvHomeActivity
import tv.vhx.ui.subscription.stepviews.StartStepFragment
import tv.vhx.ui.subscription.stepviews.signin.SignInPasswordStepFragment
import tv.vhx.ui.subscription.stepviews.signin.SignInStepFragment

/**
 * The start gate's host: shows the steps (start, e-mail, password) and acts on the events they send
 * ("GateFragment.stepEvent" results). A signed-in customer, or browsing without an account, goes on to
 * the app's home.
 */
class GateFragment : BaseFragment() {

    private val authViewModel: AuthViewModel by viewModels()
    private val billingViewModel: BillingViewModel by activityViewModels()
    private val disposables = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        childFragmentManager.setFragmentResultListener(STEP_EVENT, this) { _, result -> onStepEvent(result.getString(STEP_EVENT)) }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FragmentContainerView(inflater.context).apply { id = R.id.gate_step_container }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (savedInstanceState == null) {
            childFragmentManager.beginTransaction()
                .replace(R.id.gate_step_container, StartStepFragment.newInstance(Screen.WELCOME_GATE))
                .commit()
        }
    }

    private fun onStepEvent(event: String?) {
        when (event) {
            SIGN_IN_REQUESTED -> showSignIn()
            "AuthGateFragment.registeredEmail" -> showStep(SignInPasswordStepFragment())
            "AuthGateFragment.oauthTokenReceived" -> {
                AnalyticsClient.sendEvent(PlatformEventType.AUTHENTICATION)
                // Signing in with a store purchase kept completes its registration: a paid one's receipt goes to the API.
                VHXApplication.preferences.getUnsentReceiptData()?.let { receipt ->
                    AnalyticsClient.sendEvent(PlatformEventType.ACCOUNT_CREATED)
                    if (receipt.isPending != true) AccessApiClient.sendReceipt(receipt).subscribe({}, { debugLog("The receipt was not taken", it) })
                }
                showHome()
            }
            "GateFragment.restoreRequested" -> showHome()
            "AuthGateFragment.magicLinkRequested" -> send(authViewModel.requestMagicLink(), R.string.subscription_magic_link_sent_text)
            "AuthGateFragment.forgotPassword" -> send(authViewModel.requestPasswordReset(), R.string.subscription_password_reset_sent_text)
            // A purchase kept resumes its registration; else subscribing goes through the app store.
            SIGN_UP_REQUESTED -> if (VHXApplication.preferences.getUnsentReceiptData() != null) showSignIn() else subscribe()
        }
    }

    /** Buys a plan in the store; the purchase is kept as the receipt the start step and the API read, then registered to an account. */
    private fun subscribe() {
        val purchase = billingViewModel.subscribe(requireActivity())
            ?: return VHXApplication.showToast(R.string.subscription_purchase_not_completed_text)
        val receipt = UnsentReceiptData(purchase.productId, purchase.token, purchase.isPending)
        VHXApplication.preferences.setUnsentReceiptData(receipt)
        AccessApiClient.unsentReceiptLiveData.value = receipt
        showSignIn()
    }

    /** The e-mail step, then the password: signing in, or registering a purchase to the account. */
    private fun showSignIn() = showStep(SignInStepFragment.newInstance(autoSignIn = false))

    private fun showStep(step: Fragment) {
        childFragmentManager.beginTransaction().replace(R.id.gate_step_container, step).addToBackStack(null).commit()
    }

    /** Sends the request and tells the customer [sentMessage], or that it failed. */
    private fun send(request: Completable, sentMessage: Int) {
        request.subscribe(
            { VHXApplication.showToast(sentMessage) },
            { VHXApplication.showToast(R.string.general_errors_connection_issue_message_error) }
        ).addTo(disposables)
    }

    /** Back goes to the previous step; from the first, to the home once browsing without an account was chosen. */
    override fun onBackPressed(): Boolean = when {
        childFragmentManager.backStackEntryCount > 0 -> {
            childFragmentManager.popBackStack()
            true
        }
        VHXApplication.preferences.browsingEnabled -> {
            showHome()
            true
        }
        else -> false
    }

    /** The home of the app this gate stands in: the phone's or the TV's. */
    private fun showHome() {
        homeActivity?.showHome() ?: (activity as? TvHomeActivity)?.showHome()
    }

    override fun onDestroy() {
        disposables.clear()
        super.onDestroy()
    }

    companion object {
        const val STEP_EVENT = "GateFragment.stepEvent"
        const val SIGN_IN_REQUESTED = "GateFragment.signInRequested"
        const val SIGN_UP_REQUESTED = "GateFragment.signUpRequested"
    }
}
