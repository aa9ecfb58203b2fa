package tv.vhx.util.ui.theme

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.util.TypedValue
import android.view.View
import androidx.annotation.AttrRes
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.core.graphics.drawable.DrawableCompat
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.util.Branded

/**
 * Colours derived from the brand and the current theme.
 */
object ThemeManager {

    /** Black or white, whichever reads better on the brand's menu colour. */
    val menuTextColorBasedOnLuminosity: Int
        get() = getContrastedColor(VHXApplication.getColor(R.color.menuColor))

    /** Black on a light [color], white on a dark one. */
    @ColorInt
    fun getContrastedColor(@ColorInt color: Int): Int =
        if (ColorUtils.calculateLuminance(color) > 0.5) Color.BLACK else Color.WHITE

    /** The text colour that reads on a [background] colour. */
    @ColorInt
    fun getTextColor(@ColorInt background: Int): Int = getContrastedColor(background)

    /** The colour of the brand's action bars (its menu colour). */
    @Suppress("UNUSED_PARAMETER")
    @ColorInt
    fun getActionBarColor(context: Context?): Int = VHXApplication.getColor(R.color.menuColor)

    /** The text colour for a button filled with [color]. */
    @ColorInt
    fun getButtonTextColor(@ColorInt color: Int): Int = getContrastedColor(color)

    /** The colour the context's theme sets for [attr]; transparent when the theme doesn't set it. */
    @ColorInt
    fun getAttributeColor(context: Context, @AttrRes attr: Int): Int {
        val value = TypedValue()
        if (!context.theme.resolveAttribute(attr, value, true)) return Color.TRANSPARENT
        return when {
            value.type in TypedValue.TYPE_FIRST_COLOR_INT..TypedValue.TYPE_LAST_COLOR_INT -> value.data
            value.resourceId != 0 -> ContextCompat.getColorStateList(context, value.resourceId)?.defaultColor ?: Color.TRANSPARENT
            else -> Color.TRANSPARENT
        }
    }

    /** The drawable the context's theme sets for [attr]; null without a context or when the theme doesn't set it. */
    fun getAttributeDrawable(context: Context?, @AttrRes attr: Int): Drawable? {
        val value = TypedValue()
        if (context == null || !context.theme.resolveAttribute(attr, value, true) || value.resourceId == 0) return null
        return ContextCompat.getDrawable(context, value.resourceId)
    }

    /** A copy of the drawable tinted with [colorResId], which holds a colour value (not a resource id). */
    fun getTintedDrawable(context: Context, @DrawableRes drawableResId: Int, @ColorInt colorResId: Int): Drawable? =
        ContextCompat.getDrawable(context, drawableResId)?.mutate()?.also { DrawableCompat.setTint(it, colorResId) }

    /** Every channel within [tolerance] of 255. */
    fun isNearWhite(@ColorInt color: Int, tolerance: Int): Boolean =
        listOf(Color.red(color), Color.green(color), Color.blue(color)).all { it >= 255 - tolerance }

    /** Every channel within [tolerance] of 0. */
    fun isNearBlack(@ColorInt color: Int, tolerance: Int): Boolean =
        listOf(Color.red(color), Color.green(color), Color.blue(color)).all { it <= tolerance }

    /** The drawable resource the context's theme sets for [attr]; 0 when it sets none. */
    @DrawableRes
    fun getAttributeDrawableResId(context: Context?, @AttrRes attr: Int): Int {
        val value = TypedValue()
        return if (context?.theme?.resolveAttribute(attr, value, true) == true) value.resourceId else 0
    }

    /** What a thumbnail shows while its image loads. */
    fun getPlaceholderDrawable(context: Context): Drawable = ColorDrawable(ContextCompat.getColor(context, R.color.thumbnail_placeholder))

    /** Tints the views' backgrounds in the brand's focus colour. */
    fun tintBackground(vararg views: View?) {
        val color = VHXApplication.getColor(Branded.focusColor)
        views.forEach { it?.background?.mutate()?.setTint(color) }
    }


    /** The app's background in the chosen theme. */
    fun getAppBackgroundColor(context: Context?): Int = VHXApplication.getColor(
        if (VHXApplication.preferences.useLightTheme) R.color.light_theme_background else R.color.dark_theme_background
    )
}
