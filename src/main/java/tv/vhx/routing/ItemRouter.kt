package tv.vhx.routing

import android.content.Intent
import android.net.Uri
import com.valrebex.player.ott.models.Item
import com.valrebex.player.ott.models.video.OttVideo
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.Screen
import tv.vhx.api.models.ExtraFile
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.live.LiveEvent
import tv.vhx.api.models.product.OTTProduct
import tv.vhx.collection.CollectionDetailsFragment
import tv.vhx.controllers.ExtraFileController
import tv.vhx.controllers.access.GateAction
import tv.vhx.navigation.NavigationTarget
import tv.vhx.navigation.toNavigationTarget
import tv.vhx.tv.details.TvDetailsFragment
import tv.vhx.ui.item.ItemContext
import tv.vhx.util.Device
import tv.vhx.video.VideoDetailsFragment

/**
 * Where an item picked on [screen] opens: a video or live event on its details screen (on TV, the
 * brand's site), a
 * collection on its own (on TV, its rows or grid), an extra file in the browser (throws
 * [ExtraFileController.ExtraFileAccessDeniedException] for a file the customer may not open), a
 * product on its page on the brand's site (as its purchase does); anything else on the brand's site.
 */
class ItemRouter(val screen: Screen) {

    fun getTargetFor(itemContext: ItemContext<*>): NavigationTarget = when (val item = itemContext.item) {
        // The video screen is the phone app's (it lives in HomeActivity); on TV a video opens on the brand's site.
        is OttVideo, is LiveEvent -> if (Device.isTv()) siteTarget() else videoTarget(item, itemContext)
        // The collection screen is the phone app's too; on TV a movie or playlist opens its rows, the rest a grid.
        is Collection -> if (Device.isTv()) TvDetailsFragment.targetFor(ItemContext(item, itemContext.parent), screen)
        else CollectionDetailsFragment.newInstance(item.id).toNavigationTarget()
        is ExtraFile -> {
            @Suppress("UNCHECKED_CAST")
            ExtraFileController.checkAccess(itemContext as ItemContext<ExtraFile>)
            NavigationTarget.IntentTarget(Intent(Intent.ACTION_VIEW, Uri.parse(item.url)))
        }
        is OTTProduct -> GateActionRouter(screen).getTargetFor(GateAction.Purchase(itemContext, listOf(item)))
        else -> siteTarget()
    }

    private fun videoTarget(item: Item, itemContext: ItemContext<*>): NavigationTarget =
        if (item is LiveEvent) VideoDetailsFragment.newInstanceForLiveEvent(item.id, itemContext.parent).toNavigationTarget()
        else VideoDetailsFragment.newInstance(item.id, itemContext.parent).toNavigationTarget()

    private fun siteTarget() = NavigationTarget.IntentTarget(
        Intent(Intent.ACTION_VIEW, Uri.parse(VHXApplication.getString(R.string.branded_site_url)))
    )
}
