package tv.vhx.interactors.parentalgate

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import tv.vhx.home.HomeActivity
import tv.vhx.navigation.NavigationController
import tv.vhx.ui.item.ItemContext

/**
 * The parental gate: a question a grown-up answers before an account or purchase action runs.
 */
object ParentalGateInteractor {

    /** The gate's answer for the action named [eventName]. */
    data class AnswerResult(val isCorrect: Boolean, val eventName: String?, val data: Any? = null)

    private const val TAG = "ParentalGateDialog"

    private val answerResult = MutableLiveData<AnswerResult>()

    /** Each answer reaches the screens observing when it is given; later observers see no answer. */
    val answerResultLiveData: LiveData<AnswerResult>
        get() = answerResult

    fun showParentalGate(fragmentManager: FragmentManager, eventName: String) {
        ParentalGateDialog.newInstance(eventName).show(fragmentManager, TAG)
    }

    /** Runs [action] once the gate shown in [fragmentManager] has closed; at once when none is shown. */
    fun executeActionAfterParentalGateIsClosed(fragmentManager: FragmentManager, action: () -> Unit) {
        val gate = fragmentManager.findFragmentByTag(TAG) ?: return action()
        fragmentManager.registerFragmentLifecycleCallbacks(object : FragmentManager.FragmentLifecycleCallbacks() {
            override fun onFragmentDestroyed(fm: FragmentManager, f: Fragment) {
                if (f !== gate) return
                fm.unregisterFragmentLifecycleCallbacks(this)
                action()
            }
        }, false)
    }

    /** What the gate shown last carries into its answer ([AnswerResult.data]). */
    private var pendingData: Any? = null

    /**
     * Shows the gate in [activity] for [eventName]; its answer carries [itemContext]. Without an
     * activity to show it in, runs [action] instead.
     */
    fun createParentalGateOrDoAction(activity: HomeActivity?, eventName: String, itemContext: ItemContext<*>? = null, action: () -> Unit) {
        if (activity == null) return action()
        pendingData = itemContext
        showParentalGate(activity.supportFragmentManager, eventName)
    }

    /** Shows the gate in [activity]; a correct answer carries [url], which the screen then opens in the browser. */
    fun openWebLinkMobile(activity: HomeActivity?, url: String) {
        activity ?: return
        pendingData = url
        showParentalGate(activity.supportFragmentManager, "ParentalGateInteractor.openWebLinkMobile")
    }

    /** The same from a screen that knows its host as a [NavigationController]: the gate for [actionTag]. */
    @Suppress("UNUSED_PARAMETER")
    fun createParentalGateOrDoAction(navigator: NavigationController?, actionTag: String, isPinEntryCompleteAction: Boolean, nextAction: () -> Unit) =
        createParentalGateOrDoAction(navigator as? HomeActivity, actionTag, action = nextAction)

    internal fun answer(result: AnswerResult) {
        answerResult.value = result.copy(data = result.data ?: pendingData.also { pendingData = null })
        // Consumed: a screen observing later must not act on it.
        answerResult.value = AnswerResult(isCorrect = false, eventName = null)
    }
}
