package tv.vhx.ui.dialog

import android.content.Context
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import tv.vhx.R

/**
 * The dialog that picks the order of a list of items.
 */
object SortItemsDialogFactory {

    /** An order, by its [label] and the value the OTT API's item lists take ([query]). */
    sealed class Ordering(@StringRes val label: Int, val query: String) {
        data object Default : Ordering(R.string.collection_sort_default, "default")
        data object ReleaseDate : Ordering(R.string.collection_sort_release_date, "release_date")
        data object Alphabetical : Ordering(R.string.collection_sort_alphabetical, "alphabetical")
    }

    class State(
        val selectedOrdering: Ordering,
        val orderings: List<Ordering>,
        val onSelected: (Ordering) -> Unit
    )

    /** Shows [state]'s orderings with the selected one checked; a pick closes the dialog and goes to onSelected. */
    fun show(context: Context, state: State): AlertDialog = AlertDialog.Builder(context)
        .setTitle(R.string.collection_sort_title)
        .setSingleChoiceItems(
            state.orderings.map { context.getString(it.label) }.toTypedArray(),
            state.orderings.indexOf(state.selectedOrdering)
        ) { dialog, which ->
            dialog.dismiss()
            state.onSelected(state.orderings[which])
        }
        .show()
}
