/*
 * Walks the sign-in gate of HomeActivity: the start step, the parental gate dialog, the email and
 * password steps, restore, and a store purchase through BillingStore against the OttServer from
 * StandIns. Every interaction goes through click or type by view id and is followed by settle,
 * which advances the main looper clock one second per round so that delayed work runs. step reads
 * the current step fragment from gate_step_container inside the screen's child fragments.
 * answerGate solves the dialog's multiplication, or answers it wrongly on purpose.
 */
package tv.vhx.ui.access

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.billing.BillingStore
import stubs.ott.OttServer
import tv.vhx.R
import tv.vhx.StandIns
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.ThirdPartyAnalyticsIntegration
import tv.vhx.api.analytics.models.LoginAnalyticsEvent
import tv.vhx.api.analytics.models.PurchaseFlowAnalyticsEvent
import tv.vhx.api.analytics.models.PurchaseFlowAnalyticsEvent.Type as Flow
import tv.vhx.api.analytics.models.RegisteredAnalyticsEvent
import tv.vhx.api.client.remote.AccessApiClient
import tv.vhx.billing.UnsentReceiptData
import tv.vhx.home.HomeActivity
import tv.vhx.ui.subscription.stepviews.StartStepFragment
import tv.vhx.ui.subscription.utils.LineEditText

@RunWith(RobolectricTestRunner::class)
class GateTest {

    private lateinit var server: OttServer
    private lateinit var activity: HomeActivity
    /**
     * The getter re-reads VHXApplication.preferences on each access instead of keeping one
     * reference.
     */
    private val preferences get() = VHXApplication.preferences
    private val looper get() = shadowOf(Looper.getMainLooper())

    @Before
    fun setUp() {
        server = StandIns.ottServer()
        activity = launch()
    }

    /**
     * Builds a fresh HomeActivity and settles it. A test can also call it a second time to check
     * what a new start shows.
     */
    private fun launch() = Robolectric.buildActivity(HomeActivity::class.java).setup().get().also { settle() }

    /**
     * Four rounds, each moving the clock by one second and then awaiting Rx work. That is four
     * seconds in all, enough to get past the timed steps the tests exercise.
     */
    private fun settle() = repeat(4) {
        looper.idleFor(Duration.ofSeconds(1))
        StandIns.awaitRx()
    }

    private fun HomeActivity.screen() = supportFragmentManager.findFragmentById(R.id.home_container)

    /**
     * The !! operators fail at once when there is no screen or no step fragment.
     */
    private fun step() = activity.screen()!!.childFragmentManager.findFragmentById(R.id.gate_step_container)!!

    private fun click(id: Int) {
        activity.findViewById<View>(id).performClick()
        settle()
    }

    /**
     * LineEditText wraps an EditText, and the text is set on that inner field.
     */
    private fun type(id: Int, text: String) = activity.findViewById<LineEditText>(id).editText!!.setText(text)

    /**
     * Finds the dialog by the tag ParentalGateDialog in the step's parent fragment manager and
     * takes the first two numbers in its message. For 6 and 7, the answer is 42, or 43 when
     * correct is false. Any numbers after the first two are ignored, and fewer than two makes the
     * destructuring throw.
     */
    private fun answerGate(correct: Boolean = true) {
        val dialog = (step().parentFragmentManager.findFragmentByTag("ParentalGateDialog") as DialogFragment).dialog as AlertDialog
        val (a, b) = Regex("\\d+").findAll(dialog.findViewById<TextView>(android.R.id.message)!!.text).map { it.value.toInt() }.toList()
        dialog.findViewById<EditText>(R.id.parental_gate_answer)!!.setText("${if (correct) a * b else a * b + 1}")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle()
    }

    /**
     * Leaves the flow on whichever step follows the email submission, which is the password step
     * for a known customer.
     */
    private fun toEmailStep(email: String) {
        click(R.id.start_sign_in_button)
        answerGate()
        type(R.id.signin_email, email)
        click(R.id.signin_login)
    }

    /**
     * Returns the customer's mail element as JSON text, or null when the customer has none.
     */
    private fun mail(email: String) = server.customers().first { it["email"].asString == email }["mail"]?.toString()

    @Test
    fun aSeedCustomerSignsInByEmailThenPasswordAndGoesHome() {
        assertTrue(activity.screen() is GateFragment)
        toEmailStep("alice@example.com")
        assertEquals("SignInPasswordStepFragment", step().javaClass.simpleName)
        type(R.id.sign_in_password_field, "alice-password")
        click(R.id.sign_in_password_continue)
        assertTrue(preferences.isLoggedIn)
        assertEquals("Alice Example", preferences.userName)
        assertFalse(activity.screen() is GateFragment)
    }

    @Test
    fun aWrongPasswordOffersAResetAndTheLinkAndResetAreSent() {
        toEmailStep("alice@example.com")
        type(R.id.sign_in_password_field, "not-her-password")
        click(R.id.sign_in_password_continue)
        assertFalse(preferences.isLoggedIn)
        // A failed sign-in shows an error dialog. It must be dismissed before the magic link
        // button can be clicked.
        val error = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(activity.getString(R.string.subscription_sign_in_failed_message), error.findViewById<TextView>(android.R.id.message)!!.text)
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle()
        click(R.id.sign_in_password_magic_link_button)
        // The server records a password reset and then a magic link for the customer, in that
        // order.
        assertEquals("[\"password_reset\",\"magic_link\"]", mail("alice@example.com"))
        assertEquals(activity.getString(R.string.subscription_magic_link_sent_text), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun anEmptyOrMalformedEmailIsRefused() {
        // The empty email is submitted first and then the malformed one. Both leave the flow on
        // the sign-in step and store no subscription email.
        toEmailStep("")
        type(R.id.signin_email, "alice@")
        click(R.id.signin_login)
        assertEquals("SignInStepFragment", step().javaClass.simpleName)
        assertNull(preferences.subscriptionEmail)
    }

    @Test
    fun browsingWithoutAnAccountGoesHomeNowAndAtTheNextStart() {
        click(R.id.start_browse_button)
        assertTrue(preferences.browsingEnabled)
        assertFalse(activity.screen() is GateFragment)
        // browsingEnabled stays set, so a relaunched activity also skips the gate.
        assertFalse(launch().screen() is GateFragment)
    }

    @Test
    fun restoreFindsNoPurchaseAndTheStoreAnswersUnpaid() {
        // BillingStore.checkout defaults to returning no purchase, so restore finds nothing.
        click(R.id.restore_purchase_button)
        answerGate()
        assertEquals(activity.getString(R.string.subscription_purchase_not_completed_text), ShadowToast.getTextOfLatestToast())
        assertFalse(preferences.isLoggedIn)
        assertTrue(step() is StartStepFragment)
    }

    @Test
    fun eachGatedActionWaitsForTheRightAnswer() {
        // Each of the three start buttons is behind the parental gate. A wrong answer returns to
        // the start step with a toast.
        for (button in listOf(R.id.start_sign_up_button, R.id.start_sign_in_button, R.id.restore_purchase_button)) {
            click(button)
            answerGate(correct = false)
            assertTrue(step() is StartStepFragment)
            assertEquals(activity.getString(R.string.parental_gate_wrong_answer), ShadowToast.getTextOfLatestToast())
        }
    }

    @Test
    fun theSpinnerShowsOnlyAfterTwoSecondsOfLoading() {
        val start = step() as StartStepFragment
        val spinner = activity.findViewById<View>(R.id.subscription_progress_bar)
        // At 1.9 s the spinner is not yet visible, and at 2.1 s it is. A later load that ends
        // after one second, before the two-second mark, must never show the spinner, even after
        // three more seconds.
        start.showLoading()
        looper.idleFor(Duration.ofMillis(1900))
        assertFalse(spinner.visibility == View.VISIBLE)
        looper.idleFor(Duration.ofMillis(200))
        assertEquals(View.VISIBLE, spinner.visibility)
        start.hideLoading()
        looper.idleFor(Duration.ofSeconds(1))
        start.showLoading()
        looper.idleFor(Duration.ofSeconds(1))
        start.hideLoading()
        looper.idleFor(Duration.ofSeconds(3))
        assertFalse(spinner.visibility == View.VISIBLE)
    }

    @Test
    fun theStartStepShowsTheTermsDisclaimer() {
        val terms = activity.findViewById<TextView>(R.id.start_terms)
        assertEquals(View.VISIBLE, terms.visibility)
        assertTrue(terms.text.contains(activity.getString(R.string.general_privacy_policy_text)))
    }

    @Test
    fun aStorePurchaseIsKeptAsTheReceiptAndRegisteredWithItsEvents() {
        val events = mutableListOf<Any>()
        // Records every parsed event. Purchase flow events are reduced to their type, and login
        // and registered events are kept as they are.
        AnalyticsClient.register(object : ThirdPartyAnalyticsIntegration<Any>() {
            override fun parseLoginEvent(event: LoginAnalyticsEvent) = event
            override fun parseRegisteredEvent(event: RegisteredAnalyticsEvent) = event
            override fun parsePurchaseFlowEvent(event: PurchaseFlowAnalyticsEvent) = event.type
            override fun track(parsedEvents: List<*>) { events.addAll(parsedEvents.filterNotNull()) }
        })
        // The store returns a purchase carrying receipt-1. The finally block restores the
        // no-purchase answer even if the flow throws.
        BillingStore.checkout = { BillingStore.Purchase(it, "receipt-1") }
        try {
            click(R.id.start_sign_up_button)
            answerGate()
        } finally {
            BillingStore.checkout = { null }
        }
        // After the purchase, the flow moves on to the sign-in step so that an account can be
        // registered.
        assertEquals("SignInStepFragment", step().javaClass.simpleName)
        val receipt = UnsentReceiptData("monthly_subscription", "receipt-1", false)
        // The receipt is kept both in preferences and in AccessApiClient's live data until it has
        // been sent.
        assertEquals(receipt, preferences.getUnsentReceiptData())
        assertEquals(receipt, AccessApiClient.unsentReceiptLiveData.value)
        // Going back to the start step shows the sign-up button relabelled while the receipt is
        // pending.
        activity.onBackPressedDispatcher.onBackPressed()
        settle()
        assertEquals("Complete registration", activity.findViewById<TextView>(R.id.start_sign_up_button).text)

        click(R.id.start_sign_up_button)
        answerGate()
        type(R.id.signin_email, "alice@example.com")
        click(R.id.signin_login)
        type(R.id.sign_in_password_field, "alice-password")
        click(R.id.sign_in_password_continue)
        assertTrue(preferences.isLoggedIn)
        // The purchase flow events come first in their emitted order, followed by the login and
        // registered events from signing in.
        assertEquals(listOf(Flow.ADD_TO_CART, Flow.BEGIN_CHECKOUT, Flow.PURCHASE, Flow.SUBSCRIBE, Flow.PURCHASE, LoginAnalyticsEvent, RegisteredAnalyticsEvent), events)
        // The API takes the receipt: it is no longer kept, and the customer now subscribes.
        settle()
        assertEquals(null, preferences.getUnsentReceiptData())
        assertTrue(preferences.userSubscriptionInfo!!.isActive)
    }
}
