package tv.vhx.search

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
