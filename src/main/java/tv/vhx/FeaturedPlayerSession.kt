package tv.vhx

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * What the featured previews share for the app's run: they start muted, and a change here sets
 * every preview's volume.
 */
object FeaturedPlayerSession {
    val muted = MutableStateFlow(true)
}
