/*
 * Builds the parental gate's question dialog. newInstance stores an event name and two random
 * factors in the fragment's arguments, and onCreateDialog reads them back to ask for their
 * product, so a dialog recreated from its arguments asks the same question. OK compares the
 * trimmed number typed with the product and hands the outcome, with the event name, to
 * ParentalGateInteractor.answer. Cancel closes the dialog and reports nothing.
 */
package tv.vhx.interactors.parentalgate

import android.app.Dialog
import android.os.Bundle
import android.text.InputType
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import kotlin.random.Random
import tv.vhx.R
import tv.vhx.VHXApplication

/**
 * Asks a multiplication a child is unlikely to know; the answer goes to [ParentalGateInteractor].
 */
class ParentalGateDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        val (a, b) = args.getInt(FIRST) to args.getInt(SECOND)
        val input = EditText(requireContext()).apply {
            id = R.id.parental_gate_answer
            inputType = InputType.TYPE_CLASS_NUMBER
        }
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.parental_gate_title)
            .setMessage(getString(R.string.parental_gate_question, a, b))
            .setView(input)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                val correct = input.text.toString().trim().toIntOrNull() == a * b
                // A wrong answer still goes to the interactor on the next line, with isCorrect
                // false; text that isn't a number gives null and counts as wrong.
                if (!correct) VHXApplication.showToast(R.string.parental_gate_wrong_answer)
                ParentalGateInteractor.answer(ParentalGateInteractor.AnswerResult(correct, args.getString(EVENT)))
            }
            .setNegativeButton(android.R.string.cancel, null)
            .create()
    }

    companion object {
        private const val EVENT = "ParentalGateDialog.event"
        private const val FIRST = "ParentalGateDialog.first"
        private const val SECOND = "ParentalGateDialog.second"

        fun newInstance(eventName: String) = ParentalGateDialog().apply {
            // nextInt excludes its upper bound, so each factor is 6 to 9 and the product 36 to 81;
            // for example 7 and 8 expect 56.
            arguments = bundleOf(EVENT to eventName, FIRST to Random.nextInt(6, 10), SECOND to Random.nextInt(6, 10))
        }
    }
}
