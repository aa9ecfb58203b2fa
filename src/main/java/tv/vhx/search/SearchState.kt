package tv.vhx.search

/**
 * What the search screen shows under its field: the recent searches, or the results.
 */
sealed class SearchState {
    data class Empty(val suggestions: List<String> = emptyList()) : SearchState()
    object Results : SearchState()
}

/**
 * Empty state with suggestions gets its own key, so the animation runs when suggestions appear.
 */
val SearchState.animatedContentKey: String
    get() {
        return when (this) {
            is SearchState.Empty -> {
                if (suggestions.isEmpty()) {
                    "Empty"
                } else {
                    "Suggestions"
                }
            }

            is SearchState.Results -> "Results"
        }
    }
