package tv.vhx.ui

import androidx.compose.ui.graphics.Color

/**
 * Data class containing branded color values from the app's theme.
 * This can be instantiated from the View system's color resources
 * and passed to the Compose theme.
 */
data class BrandedAppColors(
    // Background colors
    val darkAppBackground: Color,
    val lightAppBackground: Color,

    // Text, progress and ripple colors
    val menuTextColor: Color,
    val progressBarColor: Color,
    val rippleColor: Color,
    val welcomeGateTextColor: Color,

    // Status, action and tab bar colors
    val lightActionBarColor: Color,
    val lightStatusBarColor: Color,
    val lightTabBarColor: Color?,
    val darkStatusBarColor: Color,
    val darkTabBarColor: Color?,
    val darkActionBarColor: Color,

    // App-specific colors
    val menuColor: Color,
    val sidebarColor: Color,
    val focusColor: Color,

    // Surface colors
    val darkSurfaceColor: Color,
    val lightSurfaceColor: Color
)
