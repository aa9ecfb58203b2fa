package tv.vhx.extension

import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.annotation.IdRes
import androidx.annotation.LayoutRes
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.util.concurrent.TimeUnit
import kotlin.properties.ReadOnlyProperty
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.util.Branded
import tv.vhx.util.Device
import tv.vhx.util.ui.ViewCutoutInsetListener
import tv.vhx.util.ui.theme.ThemeManager

/**
 * Sets a [View.OnClickListener] on a view. Any subsequent clicks that occur within a set period of time
 * after the initial click will be ignored.
 *
 * @param delayMillis Time to wait in milliseconds until new click events can be processed. Default is 1000ms.
 * @param action The block of code that should execute on click.
 */
fun View.onClick(delayMillis: Long = TimeUnit.SECONDS.toMillis(1), action: ((view: View) -> Unit)) {
    setOnClickListener(object : View.OnClickListener {
        override fun onClick(view: View) {
            // Disabling before running the action drops any further taps until the posted callback
            // re-enables the view, which also blocks a second tap queued in the same frame.
            isEnabled = false

            // Re-enable the view once the delay has passed
            postDelayed({ isEnabled = true }, delayMillis)

            // Runs after the re-enable is posted, so an action that throws still leaves the view
            // disabled only until the delay ends.
            action(this@onClick)
        }
    })
}

/**
 * Sets an [View.OnLongClickListener] on a view.
 *
 * @param action The block of code that should execute on click.
 */
fun View.onLongClick(action: ((view: View) -> Boolean)) {
    // The listener's return value is the action's result, so returning false lets the platform
    // also deliver a normal click, although the view is now disabled.
    setOnLongClickListener { view ->
        isEnabled = false

        // Re-enable the view after 1s
        postDelayed({ isEnabled = true }, TimeUnit.SECONDS.toMillis(1))

        // Perform the action
        action(this)
    }
}
fun View.touchEventInsideViewBounds(motionEvent: MotionEvent?): Boolean {
    //Is this event inside of the tapped region
    return motionEvent?.run {
        val location = IntArray(2)
        // Screen coordinates are compared with rawX and rawY, which are also screen based, so the
        // check holds regardless of parent offsets or scrolling.
        this@touchEventInsideViewBounds.getLocationOnScreen(location)

        val x = location[0].toFloat()
        val y = location[1].toFloat()
        val rawX = this.rawX
        val rawY = this.rawY

        (x <= rawX && rawX <= x + this@touchEventInsideViewBounds.width) &&
                (y <= rawY && rawY <= y + this@touchEventInsideViewBounds.height)
    } ?: false
}
fun ViewGroup.children(): List<View> {
    return (0 until childCount).map { this.getChildAt(it) }
}

fun ViewGroup.inflate(@LayoutRes layoutRes: Int): View {
    return LayoutInflater.from(context).inflate(layoutRes, this, false)
}

fun ViewGroup.inflateAttached(@LayoutRes layoutRes: Int): View {
    return LayoutInflater.from(context).inflate(layoutRes, this, true)
}
/**
 * Removal is posted so it is safe to call during a layout or draw pass of the parent.
 */
fun View.removeFromParent() = post {
    (parent as? ViewGroup)?.removeView(this)
}

/**
 * Sets the padding on a View. Any null values passed in are replaced by the view's current setting.
 */
fun View.setPadding(
    left: Int? = null,
    top: Int? = null,
    right: Int? = null,
    bottom: Int? = null
) {
    setPadding(
        left ?: this.paddingLeft,
        top ?: this.paddingTop,
        right ?: this.paddingRight,
        bottom ?: this.paddingBottom
    )
}

/**
 * Sets the margins on a View. Any null values passed in are replaced by the view's current setting.
 */
fun View.setMargins(
    left: Int? = null,
    top: Int? = null,
    right: Int? = null,
    bottom: Int? = null
) = (layoutParams as? ViewGroup.MarginLayoutParams)?.run {
    // Reads the current margins before changing them so null arguments keep existing values.
    val currentMargins = this@setMargins.getMargins()
    setMargins(
        left ?: currentMargins.left,
        top ?: currentMargins.top,
        right ?: currentMargins.right,
        bottom ?: currentMargins.bottom
    )
    // Margin changes on layout params take effect only after a new layout pass.
    requestLayout()
}

fun View.getMargins(): Rect {
    return (layoutParams as? ViewGroup.MarginLayoutParams)?.let {
        Rect(it.leftMargin, it.topMargin, it.rightMargin, it.bottomMargin)
    } ?: Rect(0, 0, 0, 0)
}
fun <T: View>View.lazyBind(@IdRes resourceId: Int): LazyBinder<T> {
    return LazyBinder({ findViewById(it) }, resourceId)
}

/** A view of the fragment's current view, looked up when read (a fragment's view is made anew on return). */
fun <T : View> Fragment.lazyBind(@IdRes resourceId: Int) = ReadOnlyProperty<Any?, T?> { _, _ -> view?.findViewById(resourceId) }
fun View.show(animate: Boolean = true) {
    if (animate) {
        fadeIn()
    } else {
        visibility = View.VISIBLE
    }
}

fun View.hide(animate: Boolean = true, endAction: ((view: View) -> Unit) = {}) {
    if (animate) {
        animate()
            .alpha(0f)
            .setDuration(300L)
            .withEndAction {
                visibility = View.GONE
                endAction(this)
            }
            .start()
    } else {
        visibility = View.GONE
    }
}
fun View.isFullyEnabled(): Boolean {
    return isEnabled && alpha == 1f
}

fun View.setFullyEnabled(value: Boolean) {
    // The view is enabled whatever value is passed; only alpha changes, so a false value still
    // leaves it clickable while isFullyEnabled reports false.
    isEnabled = true
    alpha = if (value) 1f
    else 0.7f
}

fun View.setDefaultFocusColor() {
    val focusColor = ContextCompat.getColor(context, Branded.focusColor)

    if (this is TextView) {
        setTextColor(ThemeManager.getButtonTextColor(focusColor))
    }

    setOnFocusChangeListener { _, hasFocus ->
        if (hasFocus) {
            background?.setTint(focusColor)
        } else {
            background?.setTintList(null)
        }
    }

    // Update the focus tint for the current focus state
    onFocusChangeListener.onFocusChange(this, isFocused)
}
fun View.setViewCutoutInsetListener() {
    ViewCompat.setOnApplyWindowInsetsListener(this, ViewCutoutInsetListener(this))
}
fun View.getSafeViewTreeObserver(): ViewTreeObserver? {
    // Returns null when the observer is no longer alive, since adding listeners to a dead observer
    // throws.
    return viewTreeObserver.takeIf { it.isAlive }
}
/**
 * Determine if at least portion of a view is visible or not
 *
 * @return the percentage of the visible area from 0.0 to 100.0, where zero is equivalent to
 * View.INVISIBLE or View.GONE and 100.0 is completely visible
 */
fun View.getVisibleAreaPercentage(): Double {
    val viewSize = width * height

    // Guards the division below against a view not yet laid out or with zero size.
    if (viewSize <= 0) {
        return 0.0
    }

    // The view's tag is reused to cache a Rect across calls; if the tag already holds something
    // else, a fresh Rect is used and the tag is left unchanged.
    if (tag == null) {
        tag = Rect()
    }

    val viewRect = (tag as? Rect) ?: Rect()

    getLocalVisibleRect(viewRect)

    val visibleSize = viewRect.width() * viewRect.height()

    // Example: a 200x100 view with 200x50 visible gives 10000 * 100.0 / 20000 = 50.0.
    return visibleSize * 100.0 / viewSize
}

fun RecyclerView.findCompletelyVisiblePositions(): IntRange {
    // Non-linear layout managers yield an empty range; a list with no visible item yields the
    // -1..-1 range from the layout manager.
    val lm = layoutManager as? LinearLayoutManager ?: return IntRange.EMPTY

    return IntRange(
        lm.findFirstCompletelyVisibleItemPosition(),
        lm.findLastCompletelyVisibleItemPosition()
    )
}
fun RecyclerView.findVisiblePositions(): IntRange {
    val lm = layoutManager as? LinearLayoutManager ?: return IntRange.EMPTY

    return IntRange(
        lm.findFirstVisibleItemPosition(),
        lm.findLastVisibleItemPosition()
    )
}
fun View.roundCornersOnLandscape() {

    val density = context.resources.displayMetrics.density
    // Converts 8dp to pixels, e.g. 16px at density 2.0.
    val cornerRadius = density * 8f

    val drawable = GradientDrawable().apply {
        shape = GradientDrawable.RECTANGLE
        setColor(ThemeManager.getAttributeColor(context, R.attr.commentsHeaderBackground))
    }
    // If device is a tablet and layout is in landscape set top left and top right corners with radius
    if(Device.isTablet && Device.orientation == Configuration.ORIENTATION_LANDSCAPE){
        // Eight values are x/y radius pairs clockwise from top-left, so only the top two corners
        // are rounded.
        drawable.cornerRadii =
        floatArrayOf(cornerRadius, cornerRadius, cornerRadius, cornerRadius, 0f, 0f, 0f, 0f)
    }
    else {
        drawable.cornerRadius = 0f
    }
    this.background  = drawable
}
fun View.setRoundedCorners(cornerRadiusInDp: Float = 8f, @ColorInt color: Int? = null) {

    val density = context.resources.displayMetrics.density
    val cornerRadius = density * cornerRadiusInDp
    val drawable = GradientDrawable().apply {
        shape = GradientDrawable.RECTANGLE
        color?.let { setColor(it) } ?: run {
            val roundedColor: Int = if (!VHXApplication.preferences.useLightTheme) {
                ThemeManager.getAttributeColor(
                    context,
                    android.R.attr.itemBackground
                )
            } else {
                ThemeManager.getAttributeColor(
                    context,
                    R.attr.appBackground
                )
            }
            setColor(roundedColor)
        }
        this.cornerRadius = cornerRadius
    }
    this.background = drawable
}
fun View.applyBorderIfNeeded(tolerance: Int = 0) {
    val defaultBorderColor = ContextCompat.getColor(VHXApplication.context, Branded.focusColor)
    val borderWidth = VHXApplication.res.getDimensionPixelSize(R.dimen.margin_1dp)

    if(VHXApplication.preferences.useLightTheme) {
        if(ThemeManager.isNearWhite(defaultBorderColor, tolerance)) {
            // Mutated so the stroke does not spread to other views sharing the same drawable
            // state.
            val drawable = this.background?.mutate()
            (drawable as? GradientDrawable)?.setStroke(borderWidth, Color.BLACK)
        }
    } else {
        if(ThemeManager.isNearBlack(defaultBorderColor, tolerance)) {
            val drawable = this.background?.mutate()
            (drawable as? GradientDrawable)?.setStroke(borderWidth, Color.WHITE)
        }
    }
}
