/*
 * Holds the chosen Q&A sort order and a listener, and offers the choices either as a RecyclerView
 * adapter or as a single-choice AlertDialog from show. Both read the selected field to mark the
 * current choice. Both turn a pick into a SortOption for the listener: POPULAR becomes Popular and
 * NEWEST becomes Newest. show reads selected once when it builds the dialog, so
 * setSelectedSortOption must come first for the right row to be marked.
 */
package tv.vhx.comment

import android.view.ViewGroup
import android.widget.CheckedTextView
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import tv.vhx.R
import tv.vhx.VHXApplication

/**
 * The sort choices of the Q&A list (QnAController.selectedSortOption). The sheet that offers them
 * belongs to the video details screen.
 */
class CommentSortBottomSheetDialog(private val fragmentManager: FragmentManager? = null) {

    sealed class SortOption {
        object Popular : SortOption()
        object Newest : SortOption()
        object Oldest : SortOption()
    }

    /**
     * This stays POPULAR until setSelectedSortOption changes it.
     */
    private var selected: ItemOption = ItemOption.POPULAR
    private var listener: (SortOption) -> Unit = {}

    fun setSelectedSortOption(selectedSortOption: ItemOption) {
        selected = selectedSortOption
    }

    fun setItemSelectedListener(onItemSelected: (SortOption) -> Unit) {
        listener = onItemSelected
    }

    /** The sort choices as a list, marked with the chosen one. */
    inner class OptionsAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private val options = ItemOption.values()
        override fun getItemCount() = options.size
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            object : RecyclerView.ViewHolder(CheckedTextView(parent.context).apply { setPadding(32, 24, 32, 24) }) {}
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder.itemView as CheckedTextView).apply {
                text = options[position].label
                // The check mark is set at bind time, so a later change of selected shows only
                // once the row is bound again.
                isChecked = options[position] == selected
                setOnClickListener { listener(if (options[position] == ItemOption.POPULAR) SortOption.Popular else SortOption.Newest) }
            }
        }
    }

    /** Shows the choices over [fragmentManager]'s screen. */
    fun show() {
        val context = fragmentManager?.fragments?.firstOrNull()?.context ?: return
        val options = ItemOption.values()
        AlertDialog.Builder(context)
            .setTitle(R.string.video_details_sort_title)
            .setSingleChoiceItems(options.map { it.label }.toTypedArray(), options.indexOf(selected)) { dialog, index ->
                listener(if (options[index] == ItemOption.POPULAR) SortOption.Popular else SortOption.Newest)
                // The dialog closes after reporting the pick, whichever option was tapped.
                dialog.dismiss()
            }
            .show()
    }


    enum class ItemOption(@StringRes private val labelId: Int) {
        /** Most thumbs-up first. */
        POPULAR(R.string.comment_sort_popular),

        /** Latest asked first. */
        NEWEST(R.string.comment_sort_newest);

        /**
         * The label is looked up through VHXApplication each time it is read, not stored.
         */
        val label: String
            get() = VHXApplication.getString(labelId)
    }
}
