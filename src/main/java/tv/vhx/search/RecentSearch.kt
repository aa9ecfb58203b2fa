package tv.vhx.search

import android.content.Context
import androidx.core.content.edit
import org.json.JSONArray
import tv.vhx.VHXApplication

/**
 * The queries searched on this device, newest first and each once, kept in its preferences.
 */
object RecentSearch {

    private const val NAME = "recent_searches"
    private const val KEY = "queries"
    private const val MAX = 10

    private val prefs get() = VHXApplication.context.getSharedPreferences(NAME, Context.MODE_PRIVATE)

    @Synchronized
    fun getRecentSearches(): List<String> {
        val json = JSONArray(prefs.getString(KEY, null) ?: return emptyList())
        return List(json.length()) { json.getString(it) }
    }

    /** Puts [query] first; a blank one is not kept. */
    @Synchronized
    fun addRecentSearch(query: String) {
        if (query.isBlank()) return
        save((listOf(query) + getRecentSearches().filter { it != query }).take(MAX))
    }

    @Synchronized
    fun clearRecentSearch(query: String) = save(getRecentSearches() - query)

    private fun save(queries: List<String>) = prefs.edit { putString(KEY, JSONArray(queries).toString()) }
}
