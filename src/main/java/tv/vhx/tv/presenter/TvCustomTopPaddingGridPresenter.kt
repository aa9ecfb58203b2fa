/*
 * A leanback VerticalGridPresenter with medium focus zoom and no shadows. When it creates its grid
 * view, it puts in the given top padding and sets equal horizontal and vertical spacing.
 */
package tv.vhx.tv.presenter

import android.view.ViewGroup
import androidx.leanback.widget.FocusHighlight
import androidx.leanback.widget.VerticalGridPresenter
import tv.vhx.api.models.collection.ThumbnailType

/**
 * A grid of [numColumns] columns whose first row starts [paddingTop] pixels down; square cards
 * stand closer together than the others.
 */
class TvCustomTopPaddingGridPresenter(
    numColumns: Int,
    private val paddingTop: Int,
    private val thumbType: ThumbnailType
) : VerticalGridPresenter(FocusHighlight.ZOOM_FACTOR_MEDIUM, false) {

    init {
        numberOfColumns = numColumns
        shadowEnabled = false
    }

    override fun createGridViewHolder(parent: ViewGroup): ViewHolder {
        val viewHolder = super.createGridViewHolder(parent)
        viewHolder.gridView.apply {
            setPadding(paddingLeft, this@TvCustomTopPaddingGridPresenter.paddingTop, paddingRight, paddingBottom)
            // Spacing is in dp scaled by density: at a density of 2.0, square cards get 24 px gaps
            // and all others 48 px.
            val spacing = resources.displayMetrics.density * if (thumbType == ThumbnailType.SQUARE) 12 else 24
            horizontalSpacing = spacing.toInt()
            verticalSpacing = spacing.toInt()
        }
        return viewHolder
    }
}
