/*
 * Reads and writes one typed value in the app's shared preferences file. Boolean defaults go
 * through getBoolean and putBoolean; anything else is stored as its string. The two instances are
 * built lazily on first use, reading their names from string resources.
 */
package tv.vhx.tv.home.settings

import android.content.Context
import tv.vhx.R
import tv.vhx.VHXApplication

/**
 * A playback setting the TV settings menu switches, named [name], kept on the device under [key].
 */
class Preference<T : Any> private constructor(val name: String, private val key: String, private val default: T) {

    /**
     * The preferences are looked up on every access rather than cached.
     */
    private val prefs get() = VHXApplication.context.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    /**
     * The stored type follows the default's type. A Boolean default reads a boolean; for example,
     * loopVideos with nothing stored yields false.
     */
    @Suppress("UNCHECKED_CAST")
    var value: T
        get() = when (default) {
            is Boolean -> prefs.getBoolean(key, default) as T
            else -> prefs.getString(key, default.toString()) as T
        }
        set(value) {
            // apply() writes to disk in the background, but later reads see the new value at once.
            prefs.edit().apply {
                if (value is Boolean) putBoolean(key, value) else putString(key, value.toString())
            }.apply()
        }

    companion object {
        /** The app's [tv.vhx.Preferences] file, which the player reads. */
        private const val FILE = "preferences"

        val continuousPlayback: Preference<Boolean> by lazy {
            Preference(VHXApplication.getString(R.string.settings_option_continuous_playback_text), "continuous_playback", true)
        }
        val loopVideos: Preference<Boolean> by lazy {
            Preference(VHXApplication.getString(R.string.settings_option_loop_videos_text), "loop_videos", false)
        }
    }
}
