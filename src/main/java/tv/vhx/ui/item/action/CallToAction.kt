package tv.vhx.ui.item.action

import com.valrebex.player.ott.models.video.OttVideo
import tv.vhx.ui.item.ItemContext

/**
 * A call-to-action of the video details screen, run once the parental gate lets it
 * ([actionId] names it for the gate).
 */
sealed class CallToAction(val actionId: String) {
    class AddToWatchlist(val itemContext: ItemContext<OttVideo>) : CallToAction(ACTION_ADD_TO_WATCHLIST)
    class WatchNext(val itemContext: ItemContext<OttVideo>) : CallToAction(ACTION_WATCH_NEXT)
    object Rewatch : CallToAction(ACTION_REWATCH)
    object None : CallToAction(ACTION_NONE)

    companion object {
        const val ACTION_ADD_TO_WATCHLIST = "add_to_watchlist"
        const val ACTION_WATCH_NEXT = "watch_next"
        const val ACTION_REWATCH = "rewatch"
        const val ACTION_NONE = "none"
    }
}
