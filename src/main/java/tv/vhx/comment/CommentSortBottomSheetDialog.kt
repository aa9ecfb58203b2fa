package tv.vhx.comment

import androidx.annotation.StringRes
import tv.vhx.R
import tv.vhx.VHXApplication

/**
 * The sort choices of the Q&A list (QnAController.selectedSortOption). The sheet that offers them
 * belongs to the video details screen.
 */
class CommentSortBottomSheetDialog {

    enum class ItemOption(@StringRes private val labelId: Int) {
        /** Most thumbs-up first. */
        POPULAR(R.string.comment_sort_popular),

        /** Latest asked first. */
        NEWEST(R.string.comment_sort_newest);

        val label: String
            get() = VHXApplication.getString(labelId)
    }
}
