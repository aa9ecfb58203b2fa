/*
 * Shows the comment sort options in a dialog whose form depends on the device. onCreateDialog
 * picks a bottom sheet on phones or a plain dialog on tablets, and onResume then sets the tablet
 * dialog's width. onViewCreated styles the inflated layout and then calls bind, which attaches
 * whatever adapter the caller assigned. The adapter should be set before the view is created, or
 * bind called again afterwards, because bind returns early without a view.
 */
package tv.vhx.video

import android.app.Dialog
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.comment.CommentSortBottomSheetDialog
import tv.vhx.extension.getStackTag
import tv.vhx.util.Branded
import tv.vhx.util.Device
import tv.vhx.util.ui.theme.ThemeManager

/**
 * A [DialogFragment] showing the comment sort options: a [BottomSheetDialog] on phones,
 * a plain fixed-width [Dialog] on tablets.
 */
class CommentsSortDialogFragment : DialogFragment() {

    companion object {
        const val TAG = "CommentsOptionsDialogFragment"

        /**
         * Tablet dialog width in dp, converted to pixels in onResume.
         */
        private const val DIALOG_WIDTH_DP = 400f
    }

    var adapter: CommentSortBottomSheetDialog.OptionsAdapter? = null

    // region Lifecycle

    override fun onResume() {
        super.onResume()
        if (Device.isTablet()) {
            // Converts the dp width for the screen density, e.g. 400dp at density 2.5 gives 1000
            // px; height keeps wrapping the content.
            val adjustedWidth = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                DIALOG_WIDTH_DP,
                resources.displayMetrics
            )
            dialog?.window?.setLayout(adjustedWidth.toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return if (Device.isTablet()) {
            Dialog(requireContext())
        } else {
            BottomSheetDialog(requireContext(), R.style.BottomSheetDialogTheme)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.dialog_comments_item_options, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        if (Device.isMobile() && !Device.isTablet()) {
            // Pad the bottom sheet content on phones.
            val dpMargin = 16f
            val margin =
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpMargin, resources.displayMetrics)
            view.setPadding(margin.toInt(), margin.toInt(), margin.toInt(), margin.toInt())
        }

        view.findViewById<TextView>(R.id.primaryButton)?.apply {
            // The label colour is derived from the branded focus colour through ThemeManager.
            setTextColor(ThemeManager.getTextColor(VHXApplication.getColor(Branded.getFocusColor())))
        }

        view.findViewById<View>(R.id.closeButton)?.apply {
            // Only tablets get a working close button; on other devices it is removed from the
            // layout.
            if (Device.isTablet()) {
                setOnClickListener { dismiss() }
            } else {
                visibility = View.GONE
            }
        }

        bind()
    }

    // endregion

    // region DialogFragment

    fun show(manager: FragmentManager) {
        super.show(manager, getStackTag())
    }

    // endregion

    // region Internal

    fun bind() {
        (view ?: return).also { view ->

            // RecyclerView
            val itemsList = view.findViewById<RecyclerView>(R.id.preferences_list)

            // Header bar
            view.findViewById<View>(R.id.header_bar).apply {
                // The header bar shows only on non-tablet devices.
                visibility = if (Device.isTablet()) View.GONE else View.VISIBLE
            }

            // A null adapter leaves the list's current adapter in place rather than clearing it.
            adapter?.let { adapter ->
                itemsList?.adapter = adapter
            }
        }
    }

    // endregion

}
