package tv.vhx.interactors.parentalgate

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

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

    internal fun answer(result: AnswerResult) {
        answerResult.value = result
        // Consumed: a screen observing later must not act on it.
        answerResult.value = AnswerResult(isCorrect = false, eventName = null)
    }
}
