// Stand-in for the cast session manager, which runs on the Google Cast SDK that no registry serves:
// with no cast SDK there is no cast device to find, so it never connects and its listeners hear
// nothing.
package com.valrebex.player.chromecast

import java.util.concurrent.CopyOnWriteArraySet

class CastManager {

    private val listeners = CopyOnWriteArraySet<CastManagerListener>()

    /** True while a cast session is connected: never, here. */
    val isConnected: Boolean
        get() = false

    fun addCastManagerListener(listener: CastManagerListener) {
        listeners += listener
    }

    fun removeCastManagerListener(listener: CastManagerListener) {
        listeners -= listener
    }
}
