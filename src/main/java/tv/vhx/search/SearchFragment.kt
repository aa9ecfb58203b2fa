/*
 * Shows the search screen as Compose content inside a fragment and turns the screen's item
 * callbacks into navigation, analytics events or an item-options dialog. onCreateView wraps a
 * ComposeView in a FrameLayout, and its content reads bottomPaddingPx, a Compose state that
 * onTabBarHeightChanged later rewrites so the layout recomposes with new bottom padding. The view
 * model is scoped to the activity, and the composition gets the activity as its
 * ViewModelStoreOwner, so view models resolved inside the composition come from the same store as
 * model. Gate lookups started from the options dialog are held in a CompositeDisposable that
 * onStop clears.
 */
package tv.vhx.search

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.unit.dp
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import com.valrebex.player.ott.models.video.OttVideo
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import tv.vhx.BaseFragment
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.AnalyticsItemType
import tv.vhx.api.analytics.PlatformEventType
import tv.vhx.api.analytics.Screen
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.live.LiveEvent
import tv.vhx.collection.CollectionDetailsFragment
import tv.vhx.collection.viewholders.VHXListItemHolder.ListItemAction
import tv.vhx.controllers.ItemActionsController
import tv.vhx.controllers.access.GateAction
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.navigation.NavigationController
import tv.vhx.search.filter.SearchFiltersFragment
import tv.vhx.ui.AppTheme
import tv.vhx.ui.ItemActionsDialog
import tv.vhx.ui.ItemActionsDialog.Companion.showActionsDialog
import tv.vhx.util.Device
import tv.vhx.video.VideoDetailsFragment

class SearchFragment : BaseFragment() {

    override val screen: Screen = Screen.SEARCH

    /**
     * Scoped to the activity, so it outlives this fragment; search and onEnteredForeground both
     * forward to it.
     */
    private val model: SearchViewModel by activityViewModels()

    private val itemActionsController: ItemActionsController = ItemActionsController { screen }
    private val compositeDisposable = CompositeDisposable()

    /**
     * Holds the most recently shown options dialog so that onPause can dismiss it; each
     * OptionsSelected action replaces it, and it becomes null when there is no context.
     */
    private var itemActionDialog: ItemActionsDialog? = null

    /**
     * Assigned only in onCreateView, so updateBottomPadding throws
     * UninitializedPropertyAccessException if it runs before the view is created.
     */
    private lateinit var bottomPaddingPx: MutableState<Int>

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Get the starting bottom padding, with a fallback of the ActionBar height
        bottomPaddingPx = mutableIntStateOf(
            getHomeActivity()?.tabBarHeight
                ?: Device.getActionBarHeight()
        )

        return FrameLayout(inflater.context).apply {
            addView(
                ComposeView(inflater.context).apply {
                    // Dispose of the Composition when the view's LifecycleOwner is destroyed
                    setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
                    setContent {
                        AppTheme {
                            val density = LocalDensity.current
                            // Turns raw pixels into dp; for example, 168 px at density 3.0 gives
                            // 56.dp. Reading value here subscribes the composition, so a later
                            // write to bottomPaddingPx triggers recomposition with the new
                            // padding.
                            val paddingBottom = (bottomPaddingPx.value / density.density).dp
                            // Makes the activity the ViewModelStoreOwner inside the composition
                            // instead of the fragment's view tree owner.
                            CompositionLocalProvider(
                                LocalViewModelStoreOwner provides requireActivity()
                            ) {
                                // The screen shows the theme's background, which its texts are coloured for.
                                Search(
                                    modifier = Modifier.background(MaterialTheme.colorScheme.background).padding(bottom = paddingBottom),
                                    onFiltersClick = {
                                        val searchFiltersFragment: Fragment = SearchFiltersFragment()

                                        getHomeActivity()?.navigateToFragment(
                                            fragment = searchFiltersFragment
                                        )
                                    },
                                    onItemAction = ::onItemAction
                                )
                            }
                        }
                    }
                }
            )
        }
    }

    override fun onEnteredForeground() {
        super.onEnteredForeground()

        // Re-checks the filter state each time the screen returns to the foreground, so filters
        // changed on another screen are picked up.
        model.checkIfHasFilters()
    }

    override fun onPause() {
        super.onPause()

        // Closes any open options dialog when the fragment pauses, so it does not stay attached
        // past this fragment's visible life.
        itemActionDialog?.dismiss()
    }

    override fun onStop() {
        super.onStop()

        // clear() disposes the pending gate subscriptions but leaves the container usable, so
        // subscriptions added after a restart still work, which dispose() would not allow.
        compositeDisposable.clear()
    }

    override fun onTabBarHeightChanged() {
        super.onTabBarHeightChanged()
        updateBottomPadding()
    }

    /**
     * Uses the same fallback as onCreateView: the activity's tab bar height, or the action bar
     * height when there is no home activity or no tab bar height.
     */
    private fun updateBottomPadding() {
        // Compose modifier padding needs updating when the tab bar height is set
        bottomPaddingPx.value = getHomeActivity()?.tabBarHeight ?: Device.getActionBarHeight()
    }

    /**
     * itemIndex and itemTotal are used only for the analytics event in the Selected branch;
     * OptionsSelected ignores them.
     */
    internal fun onItemAction(action: ListItemAction, itemIndex: Int, itemTotal: Int) {
        when (action) {
            is ListItemAction.OptionsSelected -> {
                itemActionDialog = context?.let {
                    // On access denial, a GateAction is built from the denied product through the
                    // site API client and mapped to a navigation target. The result is observed on
                    // the main thread and then navigated to. If there is no home activity, nothing
                    // is subscribed.
                    it.showActionsDialog(
                        itemActionsController = itemActionsController,
                        itemContext = action.itemContext,
                        onAccessDenied = { accessDeniedProduct ->
                            val controller: NavigationController = getHomeActivity() ?: return@showActionsDialog
                            GateAction.Factory(
                                BrandInteractor.getSiteApiClient()
                            ).from(accessDeniedProduct)
                                .map { navigationTargetFunction(this)(it) }
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribeBy(
                                    onSuccess = { target -> controller.navigateTo(target) }
                                )
                                .addTo(compositeDisposable)
                        }
                    )
                }
            }
            is ListItemAction.Selected -> {
                // Only videos, live events and collections react to selection; any other item type
                // is ignored.
                when (val item = action.itemContext.item) {
                    is OttVideo, is LiveEvent -> {
                        AnalyticsClient.sendEvent(
                            type = PlatformEventType.SEARCH_ITEM_SELECTED,
                            itemId = item.id,
                            itemType = AnalyticsItemType.Video,
                            itemIndex = itemIndex,
                            listSize = itemTotal,
                            itemTitle = item.title
                        )

                        // Videos and live events share one details screen but use different
                        // factories, keyed by video id or live event id.
                        val videoDetailsFragment: Fragment = if (item is OttVideo) {
                            VideoDetailsFragment.newInstance(videoId = item.id)
                        } else {
                            VideoDetailsFragment.newInstanceForLiveEvent(liveEventId = item.id)
                        }

                        // The item id is used as the fragment tag for navigation.
                        getHomeActivity()?.navigateToFragment(
                            fragment = videoDetailsFragment,
                            tag = item.id.toString()
                        )
                    }
                    is Collection -> {
                        // Collections report the title as collectionTitle rather than itemTitle.
                        AnalyticsClient.sendEvent(
                            type = PlatformEventType.SEARCH_ITEM_SELECTED,
                            itemId = item.id,
                            itemType = AnalyticsItemType.Collection,
                            itemIndex = itemIndex,
                            listSize = itemTotal,
                            collectionTitle = item.title
                        )

                        val collectionDetailsFragment: Fragment = CollectionDetailsFragment.newInstance(
                            collectionId = item.id
                        )

                        getHomeActivity()?.navigateToFragment(
                            fragment = collectionDetailsFragment,
                            tag = item.id.toString()
                        )
                    }
                    else -> { }
                }
            }
        }
    }

    override fun onBackPressed(): Boolean {
        return false
    }

    fun search(query: String) {
        // Forwards the query to the shared model, always with false as the second argument.
        model.search(query = query, false)
    }
}
