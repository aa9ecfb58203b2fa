package tv.vhx.extension

import androidx.appcompat.widget.Toolbar
import androidx.core.view.forEach
import tv.vhx.util.ui.theme.ThemeManager

/** Tints the toolbar's menu icons (the cast button's among them) to read on the action bar colour. */
fun Toolbar.patchMediaRouteButtonTheme() {
    val color = ThemeManager.getTextColor(ThemeManager.getActionBarColor(context))
    menu.forEach { item -> item.icon?.mutate()?.setTint(color) }
}
