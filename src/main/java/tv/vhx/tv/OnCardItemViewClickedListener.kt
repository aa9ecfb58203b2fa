package tv.vhx.tv

import androidx.leanback.widget.OnItemViewClickedListener
import io.reactivex.android.schedulers.AndroidSchedulers
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.Row
import androidx.leanback.widget.RowPresenter
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.AnalyticsItemType
import tv.vhx.api.analytics.bigpicture.BigPictureEvent
import tv.vhx.api.analytics.bigpicture.VxCollectionType
import tv.vhx.controllers.ExtraFileController
import tv.vhx.extension.debugLog
import tv.vhx.navigation.NavigationController
import tv.vhx.routing.GateActionRouter
import tv.vhx.routing.ItemRouter
import tv.vhx.tv.presenter.CardPresenter
import tv.vhx.ui.item.ContextParent

/**
 * Opens a clicked card where the item router sends it, through the navigation controller, after
 * sending the item-selected analytics. Clicks on anything but an item card are left alone.
 */
abstract class OnCardItemViewClickedListener : OnItemViewClickedListener {

    abstract fun setNavigationController(navigationController: NavigationController?)

    abstract fun getNavigationController(): NavigationController?

    abstract fun getItemRouter(): ItemRouter?

    abstract fun setItemRouter(itemRouter: ItemRouter?)

    override fun onItemClicked(itemViewHolder: Presenter.ViewHolder?, item: Any?, rowViewHolder: RowPresenter.ViewHolder?, row: Row?) {
        val cardItem = item as? CardPresenter.CardItem.Item ?: return
        val router = getItemRouter() ?: return
        val indexOnRow = ((row as? androidx.leanback.widget.ListRow)?.adapter as? androidx.leanback.widget.ArrayObjectAdapter)?.indexOf(cardItem)?.takeIf { it >= 0 }
        sendItemSelectedAnalytics(cardItem = cardItem, indexOnRow = indexOnRow)
        try {
            getNavigationController()?.navigateTo(router.getTargetFor(cardItem.itemContext))
        } catch (denied: ExtraFileController.ExtraFileAccessDeniedException) {
            // A file the customer may not open leads to what lifts the denial.
            GateActionRouter(router.screen).getTargetFor(denied.accessDenied).observeOn(AndroidSchedulers.mainThread())
                .subscribe({ getNavigationController()?.navigateTo(it) }, { debugLog("No gate action for the extra file", it) })
        }
    }

    /**
     * An item picked from a collection's list: its position ([indexOnRow], else the one its parent
     * context holds) among the parent's items. Items reached from no collection send nothing.
     */
    open fun sendItemSelectedAnalytics(cardItem: CardPresenter.CardItem.Item, indexOnRow: Int?) {
        val itemContext = cardItem.itemContext
        val parent = itemContext.parent ?: return
        val itemType = AnalyticsItemType.from(itemContext.item) ?: return
        val screen = getItemRouter()?.screen ?: return
        AnalyticsClient.sendBigPictureEvent(
            BigPictureEvent.CollectionItemSelected(
                isFeatured = (parent as? ContextParent.Collection.Category)?.featured == true,
                collectionId = parent.id,
                collectionType = VxCollectionType.from(parent),
                itemId = itemContext.item.id,
                itemIndex = indexOnRow ?: parent.itemIndex,
                itemTotal = parent.itemsTotal,
                itemType = itemType,
                currentScreen = screen
            )
        )
    }
}
