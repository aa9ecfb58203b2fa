/*
 * Shows a single-choice list of a series' seasons and hands the tapped season's id back through
 * setFragmentResult before dismissing. The list is filled when a request for the series' listed
 * items returns. The series and the season to mark come as arguments set by from. onCreateDialog
 * reads them, starts the load and keeps its Disposable, which onDestroy disposes. The seasons
 * field and the adapter's rows are filled from the same list in the same order, so a tapped row
 * index picks its season.
 */
package tv.vhx.collection.season

import android.app.Dialog
import android.os.Bundle
import android.widget.ArrayAdapter
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.setFragmentResult
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import tv.vhx.R
import tv.vhx.api.models.collection.Collection
import tv.vhx.extension.debugLog
import tv.vhx.ui.item.listing.fetchListedItems

/**
 * Picks a season of a series. The pick goes to the parent's fragment manager as the result
 * [RESULT_KEY], holding the season id under [SEASON_ID_KEY].
 */
class SeasonSelectionDialog : DialogFragment() {

    private var seasons: List<Collection> = emptyList()
    private var loading: Disposable? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val adapter = ArrayAdapter<String>(requireContext(), android.R.layout.simple_list_item_single_choice)
        val dialog = AlertDialog.Builder(requireContext())
            .setTitle(R.string.collection_season_title)
            .setSingleChoiceItems(adapter, -1) { _, which ->
                setFragmentResult(RESULT_KEY, bundleOf(SEASON_ID_KEY to seasons[which].id))
                dismiss()
            }
            .create()
        val arguments = requireArguments()
        // The page comes from one request of up to 100 items, and anything in it that is not a
        // Collection is dropped; on failure the error is only logged and the list stays empty.
        loading = fetchListedItems("/collections/${arguments.getLong(SERIES_ID)}/items?per_page=100")
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ page ->
                seasons = page.items.filterIsInstance<Collection>()
                adapter.addAll(seasons.map { it.title.orEmpty() })
                // E.g. season ids 11, 12 and 13 with 12 selected give index 1, which is checked;
                // an id not in the list gives -1 and no row is checked.
                val selected = seasons.indexOfFirst { it.id == arguments.getLong(SELECTED_SEASON_ID) }
                if (selected >= 0) dialog.listView.setItemChecked(selected, true)
            }, { debugLog("Seasons could not be loaded", it) })
        return dialog
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops a pending load so its callback no longer fills this dialog's adapter once the
        // fragment is gone.
        loading?.dispose()
    }

    companion object {
        const val RESULT_KEY = "SeasonSelectionDialog.Result"
        const val SEASON_ID_KEY = "SeasonSelectionDialog.SeasonSelected.Id"
        private const val SELECTED_SEASON_ID = "SeasonSelectionDialog.Selected.Id"
        private const val SERIES_ID = "SeasonSelectionDialog.Series.Id"

        fun from(selectedSeasonId: Long, seriesId: Long): DialogFragment = SeasonSelectionDialog().apply {
            arguments = bundleOf(SELECTED_SEASON_ID to selectedSeasonId, SERIES_ID to seriesId)
        }
    }
}
