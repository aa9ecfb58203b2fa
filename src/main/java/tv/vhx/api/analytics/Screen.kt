/*
 * Each screen's analytics name: BaseFragment exposes one as screen, and sendScreenEvent and
 * BigPicture events report its segmentValue, the display string rather than the constant's name.
 */
package tv.vhx.api.analytics

/**
 * The app's screens as analytics names them ([segmentValue]).
 */
enum class Screen(val segmentValue: String) {
    NONE("None"),
    BROWSE("Browse"),
    SEARCH("Search"),
    COLLECTION_DETAIL("Collection Detail"),
    VIDEO_MOBILE("Video"),
    LOGIN("Login"),
    ROADBLOCK("Roadblock"),
    WELCOME_GATE("Welcome Gate"),
    SETTINGS_MANAGE_SUBSCRIPTION("Settings Manage Subscription"),
    MY_LIST("My List"),
    OFFLINE("Offline"),
    PURCHASES("Purchases")
}
