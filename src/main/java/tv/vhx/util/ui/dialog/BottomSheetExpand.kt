package tv.vhx.util.ui.dialog

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/** Opens the fragment's sheet fully, with no half-open step on the way down. */
fun expand(fragment: BottomSheetDialogFragment) {
    (fragment.dialog as? BottomSheetDialog)?.behavior?.apply {
        skipCollapsed = true
        state = BottomSheetBehavior.STATE_EXPANDED
    }
}
