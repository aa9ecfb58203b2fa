/*
 * Supplies Leanback with a spacer view whose height comes from a dimension resource and which
 * ignores the item bound to it.
 */
package tv.vhx.tv.home

import android.view.ViewGroup
import androidx.leanback.widget.Presenter
import tv.vhx.R
import tv.vhx.extension.inflate

class PurchaseDividerPresenter : Presenter() {

    override fun onCreateViewHolder( parent : ViewGroup ) : ViewHolder {
        return ViewHolder( parent.inflate( R.layout.tv_header_space_divider ).apply {
            layoutParams.height = parent.context.resources.getDimensionPixelSize( R.dimen.tv_purchase_row_divider_height )
        })
    }

    override fun onBindViewHolder( viewHolder : ViewHolder?, item : Any? ) {
        // The item carries no data, so binding only turns off clicks; a null holder is skipped.
        viewHolder?.view?.isClickable = false
    }

    override fun onUnbindViewHolder( viewHolder : ViewHolder? ) {}
}
