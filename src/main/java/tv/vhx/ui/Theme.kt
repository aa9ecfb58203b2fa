/*
 * Builds the app's Material 3 theme from branded colors. getBrandedColors supplies a
 * BrandedAppColors: at runtime it is the instance held by VHXApplication, and in inspection mode
 * (previews) it is assembled from color resources. AppTheme picks dark or light and maps the
 * branded focus, background and surface colors into a Material color scheme. The text and variant
 * colors in that scheme are fixed, not branded. Both default parameters check LocalInspectionMode,
 * so previews never read VHXApplication's colors or preferences.
 */
package tv.vhx.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.util.ui.theme.ThemeManager

/**
 * Returns the application's branded colors. In inspection mode (previews) the
 * colors are built from the View system's color resources instead.
 */
@Composable
private fun getBrandedColors(): BrandedAppColors {
    // LocalInspectionMode is true only when the composable is rendered by a preview or inspection
    // tool.
    val inspectionMode = androidx.compose.ui.platform.LocalInspectionMode.current
    if (!inspectionMode) {
        // At runtime the shared instance on VHXApplication is returned as is, with no resource
        // lookups.
        return VHXApplication.colors
    } else {
        val context = LocalContext.current
        // Both tab bar colors stay null here because those fields are nullable. menuTextColor
        // comes from ThemeManager, and every other field is read from a color resource.
        return BrandedAppColors(
            darkAppBackground = Color(
                ContextCompat.getColor(context, R.color.dark_theme_background)
            ),
            lightAppBackground = Color(
                ContextCompat.getColor(context, R.color.light_theme_background)
            ),
            menuTextColor = Color(ThemeManager.menuTextColorBasedOnLuminosity),
            progressBarColor = Color(
                ContextCompat.getColor(context, R.color.progressBarColor)
            ),
            rippleColor = Color(
                ContextCompat.getColor(context, R.color.rippleColor)
            ),
            welcomeGateTextColor = Color(
                ContextCompat.getColor(context, R.color.welcomeGateTextColor)
            ),
            lightActionBarColor = Color(
                ContextCompat.getColor(context, R.color.lightActionBarColor)
            ),
            lightStatusBarColor = Color(
                ContextCompat.getColor(context, R.color.lightStatusBarColor)
            ),
            lightTabBarColor = null,
            darkStatusBarColor = Color(
                ContextCompat.getColor(context, R.color.darkStatusBarColor)
            ),
            darkTabBarColor = null,
            darkActionBarColor = Color(
                ContextCompat.getColor(context, R.color.darkActionBarColor)
            ),
            menuColor = Color(
                ContextCompat.getColor(context, R.color.menuColor)
            ),
            sidebarColor = Color(
                ContextCompat.getColor(context, R.color.sidebarColor)
            ),
            focusColor = Color(
                ContextCompat.getColor(context, R.color.focusColor)
            ),
            darkSurfaceColor = Color(
                ContextCompat.getColor(context, R.color.dark_theme_surface_color)
            ),
            lightSurfaceColor = Color(
                ContextCompat.getColor(context, R.color.light_theme_surface_color)
            )
        )
    }
}

@Composable
fun AppTheme(
    useDarkTheme: Boolean = if (androidx.compose.ui.platform.LocalInspectionMode.current) {
        // In previews, dark mode follows the system setting.
        androidx.compose.foundation.isSystemInDarkTheme()
    } else {
        // At runtime, dark mode is the inverse of the stored light-theme preference, so the system
        // setting is ignored.
        !VHXApplication.preferences.useLightTheme
    },
    colors: BrandedAppColors = getBrandedColors(),
    content: @Composable () -> Unit
) {
    // onPrimary is computed from focusColor by ThemeManager.getContrastedColor, so text on primary
    // stays readable for any brand color.
    val mColorScheme = if (useDarkTheme) {
        // The dark onSurfaceVariant has alpha 0x88 (136/255, about 53% opaque), so it blends with
        // the surface beneath it.
        darkColorScheme(
            primary = colors.focusColor,
            onPrimary = Color(ThemeManager.getContrastedColor(colors.focusColor.toArgb())),
            secondary = Color.White,
            onSecondary = Color.Black,
            background = colors.darkAppBackground,
            surface = colors.darkSurfaceColor,
            onSurface = Color(0xFFF9FAFB),
            surfaceVariant = Color(0xFF2D2D2D),
            onSurfaceVariant = Color(0x8897A1AD)
        )
    } else {
        lightColorScheme(
            primary = colors.focusColor,
            onPrimary = Color(ThemeManager.getContrastedColor(colors.focusColor.toArgb())),
            secondary = Color.White,
            onSecondary = Color.Black,
            background = colors.lightAppBackground,
            surface = colors.lightSurfaceColor,
            onSurface = Color(0xFF0E1216),
            surfaceVariant = Color(0xFFF2F5F7),
            onSurfaceVariant = Color(0xFF626C76)
        )
    }

    // Any scheme roles not set above keep the Material 3 defaults.
    MaterialTheme(
        colorScheme = mColorScheme,
        content = content
    )
}
