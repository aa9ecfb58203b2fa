package tv.vhx.tv.home.settings

/**
 * An entry of the TV settings menu, shown under [title].
 */
abstract class Settings(val title: String)
