package tv.vhx.routing

import android.content.Intent
import android.net.Uri
import com.valrebex.player.ott.models.video.OttVideo
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.Screen
import tv.vhx.api.models.ExtraFile
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.live.LiveEvent
import tv.vhx.collection.CollectionDetailsFragment
import tv.vhx.controllers.ExtraFileController
import tv.vhx.navigation.NavigationTarget
import tv.vhx.navigation.toNavigationTarget
import tv.vhx.ui.item.ItemContext
import tv.vhx.video.VideoDetailsFragment

/**
 * Where an item picked on [screen] opens: a video or live event on its details screen, a
 * collection on its own, an extra file in the browser (throws
 * [ExtraFileController.ExtraFileAccessDeniedException] for a file the customer may not open);
 * anything else on the brand's site.
 */
class ItemRouter(val screen: Screen) {

    fun getTargetFor(itemContext: ItemContext<*>): NavigationTarget = when (val item = itemContext.item) {
        is OttVideo -> VideoDetailsFragment.newInstance(item.id, itemContext.parent).toNavigationTarget()
        is LiveEvent -> VideoDetailsFragment.newInstanceForLiveEvent(item.id, itemContext.parent).toNavigationTarget()
        is Collection -> CollectionDetailsFragment.newInstance(item.id).toNavigationTarget()
        is ExtraFile -> {
            @Suppress("UNCHECKED_CAST")
            ExtraFileController.checkAccess(itemContext as ItemContext<ExtraFile>)
            NavigationTarget.IntentTarget(Intent(Intent.ACTION_VIEW, Uri.parse(item.url)))
        }
        else -> NavigationTarget.IntentTarget(
            Intent(Intent.ACTION_VIEW, Uri.parse(VHXApplication.getString(R.string.branded_site_url)))
        )
    }
}
