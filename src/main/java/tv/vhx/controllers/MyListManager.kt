package tv.vhx.controllers

import com.valrebex.player.ott.models.Item
import io.reactivex.Completable
import io.reactivex.Single
import tv.vhx.api.analytics.Screen
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.item.extractRealItem
import tv.vhx.extension.debugLog
import tv.vhx.ui.item.ItemContext

/**
 * The signed-in customer's My List on the brand's site: whether an item is on it, and adding or
 * removing it from a [Screen].
 */
class MyListManager(private val siteApiClient: VimeoOTTApiClient.SiteApiClient) {

    fun isOnMyList(item: Item): Single<Boolean> = siteApiClient.isOnMyList(item.extractRealItem().id)

    fun addToWatchlist(itemContext: ItemContext<*>, screen: Screen): Completable =
        siteApiClient.addToMyList(itemContext.item.extractRealItem().id)
            .doOnError { debugLog("My List add from ${screen.segmentValue} failed", it) }

    fun removeFromWatchlist(itemContext: ItemContext<*>, screen: Screen): Completable =
        siteApiClient.removeFromMyList(itemContext.item.extractRealItem().id)
            .doOnError { debugLog("My List removal from ${screen.segmentValue} failed", it) }
}
