package tv.vhx.util.ui.dialog

import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import tv.vhx.R
import tv.vhx.util.ui.theme.ThemeManager

/**
 * A bottom sheet whose content sits on a card with rounded top corners; subclasses fill the card
 * in [onCreateCardView].
 */
open class RoundedBottomSheetDialogFragment : BottomSheetDialogFragment() {

    /** Inflates the sheet's content into [container], the card. */
    open fun onCreateCardView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) = Unit

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FrameLayout(inflater.context).apply {
            val radius = resources.displayMetrics.density * 16f
            background = GradientDrawable().apply {
                cornerRadii = floatArrayOf(radius, radius, radius, radius, 0f, 0f, 0f, 0f)
                setColor(ThemeManager.getAttributeColor(context, R.attr.appBackground))
            }
            onCreateCardView(inflater, this, savedInstanceState)
        }
}
