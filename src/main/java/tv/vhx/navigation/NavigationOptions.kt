package tv.vhx.navigation

/**
 * How a screen is opened: a video started fullscreen, or a trailer (which always starts fullscreen).
 */
enum class NavigationOptions {
    FULLSCREEN,
    TRAILER
}
