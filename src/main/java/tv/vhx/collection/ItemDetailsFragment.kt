/*
 * Shows the detail screen of a collection or product: a details section plus a paged list of its
 * items, both fed to one ItemContentView by ItemDetailsViewModel. In onCreate the fragment passes
 * deep link parameters and season-dialog results to the model and registers adapter observers. In
 * onViewCreated it hands the model the uiActions callbacks and collects the model's flows while
 * the view is STARTED, so each item context rebuilds toolbars and layout. List taps open the
 * season or sort dialog, or are routed through itemRouter. An access denial there falls back to
 * the parental gate, whose answers return through answerResultObserver. The binding exists only
 * between onCreateView and onDestroyView.
 */
package tv.vhx.collection

import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.paging.CombinedLoadStates
import androidx.paging.LoadState
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.AppBarLayout
import com.valrebex.player.ott.models.Item
import com.valrebex.player.ott.models.video.OttVideo
import com.valrebex.player.ott.models.video.metadata.SearchableMetadata
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import kotlin.math.abs
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import tv.vhx.ModalBaseFragment
import tv.vhx.R
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.AnalyticsItemType
import tv.vhx.api.analytics.Screen
import tv.vhx.api.analytics.bigpicture.BigPictureEvent
import tv.vhx.api.analytics.bigpicture.VxCollectionType
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.collection.ThumbnailType
import tv.vhx.api.models.item.getListThumbnailOrBlank
import tv.vhx.api.models.product.OTTProduct
import tv.vhx.collection.season.SeasonSelectionDialog
import tv.vhx.collection.viewholders.VHXListItemHolder
import tv.vhx.controllers.ExtraFileController
import tv.vhx.controllers.ItemActionsController
import tv.vhx.controllers.SetReminderController
import tv.vhx.databinding.FragmentCollectionBinding
import tv.vhx.dialog.showCouldNotLoadContentError
import tv.vhx.extension.debugLog
import tv.vhx.extension.fadeIn
import tv.vhx.extension.fadeOut
import tv.vhx.extension.onClick
import tv.vhx.extension.orZero
import tv.vhx.extension.patchMediaRouteButtonTheme
import tv.vhx.extension.setMargins
import tv.vhx.extension.setPadding
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.interactors.parentalgate.ParentalGateInteractor
import tv.vhx.navigation.NavigationTarget
import tv.vhx.routing.ItemRouter
import tv.vhx.ui.ItemActionsDialog
import tv.vhx.ui.dialog.SortItemsDialogFactory
import tv.vhx.ui.item.ContextParent
import tv.vhx.ui.item.ItemContext
import tv.vhx.ui.item.listing.ItemDetailsAdapter
import tv.vhx.ui.item.listing.ItemViewType
import tv.vhx.ui.item.listing.ItemsListAction
import tv.vhx.ui.item.listing.ItemsPagingAdapter
import tv.vhx.ui.item.listing.ListItemViewHolder
import tv.vhx.ui.item.listing.header.ItemsListHeader
import tv.vhx.util.DeepLinkHelper
import tv.vhx.util.Device
import tv.vhx.util.imaging.ImageHelper
import tv.vhx.util.ui.theme.ThemeManager
import tv.vhx.video.ItemContentView
import tv.vhx.video.metadata.MetadataSearchFragment

/**
 * Shared footwork for displaying a [Collection] or [OTTProduct]
 */
abstract class ItemDetailsFragment : ModalBaseFragment() {

    /**
     * Handed to the view model in [onCreate], so it has to be assigned before the fragment is committed.
     */
    var deepLinkParameters: DeepLinkHelper.DeepLinkParameters? = null
    /**
     * Turns an ItemContext into a NavigationTarget tagged with the COLLECTION_DETAIL screen; list
     * selections, trailers, fetched videos and gate answers all navigate through it, and
     * getTargetFor can throw ExtraFileAccessDeniedException, which the callers below catch.
     */
    protected val itemRouter = ItemRouter(Screen.COLLECTION_DETAIL)
    /**
     * Backing field for binding: set in onCreateView, set back to null in onDestroyView.
     */
    private var _binding: FragmentCollectionBinding? = null
    /**
     * Holds the video fetches started by fetchAndOpenVideo; it is cleared only in onDestroy, so a
     * fetch keeps running after the view is destroyed until the fragment itself goes.
     */
    protected var disposables = CompositeDisposable()
    /**
     * Kept only so onPause can dismiss the dialog that is open.
     */
    private var itemActionDialog: ItemActionsDialog? = null
    /**
     * How far the app bar has collapsed, from 0 (expanded) to 1 (collapsed); the offset listener
     * pins it to 1 when there is no details section.
     */
    private var appbarOffsetPercentage: Float = 0f

    /**
     * Adapter for the details part, paired with the paged items adapter in the content view state
     * below.
     */
    internal val itemsDetailsAdapter = ItemDetailsAdapter()
    /**
     * Header taps open the season picker or the sort dialog; item taps and option taps go to
     * onListItemAction, which does the routing and the gate fallback.
     */
    internal val itemsListActionHandler: (ItemsListAction) -> Unit = { action ->
        when (action) {
            is ItemsListAction.HeaderAction -> {
                when (action.header) {
                    is ItemsListHeader.SelectionListHeader -> {
                        showSeasonDialog(action.header)
                    }
                    is ItemsListHeader.SortListHeader -> {
                        showSortItemsDialog()
                    }
                }
            }
            is ItemsListAction.ListItemAction -> onListItemAction(action.listItemAction)
        }
    }
    /**
     * Built with the fragment rather than the view, so it outlives each view; its data observers
     * are registered once in onCreate, and its load state listener is added and removed with the
     * view.
     */
    val itemsPagingAdapter = ItemsPagingAdapter(
        onActionListener = itemsListActionHandler
    )

    /**
     * Starts with both adapters and a false flag; while STARTED, every value is pushed into
     * binding.itemContentView through setState.
     */
    internal val itemContentViewState: MutableStateFlow<ItemContentView.State> = MutableStateFlow(
        ItemContentView.State(
            itemsDetailsAdapter,
            itemsPagingAdapter,
            false
        )
    )

    /**
     * Read from the arguments on every access; missing arguments or a missing key give false.
     */
    val forceHideDetails: Boolean
        get() = arguments?.getBoolean(FORCE_HIDE_DETAILS_EXTRA, false) ?: false

    /**
     * The flag is read only when the view model is first created; the fragment-scoped view model
     * is then reused across configuration changes, so later argument changes do not reach it.
     */
    internal val model: ItemDetailsViewModel by viewModels {
        ItemDetailsViewModel.Factory(forceHideDetails)
    }

    /**
     * The lambda reads screen when an action runs, not when the controller is built, and falls
     * back to Screen.NONE while it is null.
     */
    private val itemActionsController = ItemActionsController { screen ?: Screen.NONE }

    /**
     * Callbacks through which the model drives this fragment; set in onViewCreated and set to null
     * in onDestroyView, so the model can only call back while a view exists.
     */
    private val uiActions = object : ItemDetailsViewModel.UiActions {
        override fun onItemsListAction(itemsListAction: ItemsListAction) {
            // Same routing as itemsListActionHandler, for actions that reach the model first.
            when (itemsListAction) {
                is ItemsListAction.HeaderAction -> {
                    when (itemsListAction.header) {
                        is ItemsListHeader.SelectionListHeader -> {
                            showSeasonDialog(itemsListAction.header)
                        }
                        is ItemsListHeader.SortListHeader -> {
                            showSortItemsDialog()
                        }
                    }
                }
                is ItemsListAction.ListItemAction -> onListItemAction(itemsListAction.listItemAction)
            }
        }

        override fun showMetadataSearch(searchableMetadata: SearchableMetadata) {
            // Nothing opens unless there is an item context, it has an item, and AnalyticsItemType
            // maps that item.
            val itemContext = model.itemContext.value ?: return
            val item = itemContext.item ?: return
            val itemType = AnalyticsItemType.from(item) ?: return
            val searchActionFragment = MetadataSearchFragment.newInstance(
                metadata = searchableMetadata,
                itemId = item.id,
                itemType = itemType
            )
            searchActionFragment.startObserving()
            // The search screen is added over collection_content rather than replacing it, slides
            // up on enter and down on pop, and its back stack entry is named by its class, which
            // onBackPressed pops inclusively.
            childFragmentManager.beginTransaction()
                .setCustomAnimations(
                    R.anim.push_up_in,
                    0,
                    0,
                    R.anim.push_down_out
                )
                .add(
                    R.id.collection_content,
                    searchActionFragment,
                    MetadataSearchFragment::class.java.name
                )
                .addToBackStack(MetadataSearchFragment::class.java.name)
                .setReorderingAllowed(true)
                .commit()
        }

        override fun showOptionsDialogForItem(itemContext: ItemContext<*>) {
            // With no context the dialog is not shown and the field becomes null.
            itemActionDialog = context?.let {
                ItemActionsDialog.showActionsDialog(
                    context = it,
                    actionsController = itemActionsController,
                    itemContext = itemContext
                )
            }
        }

        override fun showErrorMessage(error: Exception) {
            // Waits until the fragment is resumed, so an error raised while paused is shown when
            // it returns.
            lifecycleScope.launchWhenResumed {
                this@ItemDetailsFragment.showErrorMessage(error)
            }
        }

        override fun setReminder(itemContext: ItemContext<*>) {
            // Does nothing while the fragment is detached from a context.
            context?.let { context ->
                SetReminderController(context).forItem(itemContext)
            }
        }

        override fun navigateTo(navigationTarget: NavigationTarget) {
            // Dropped while the fragment has no home activity.
            homeActivity?.navigateTo(navigationTarget)
        }

        override fun onStartWatchingPressed(itemContext: ItemContext<OttVideo>) {
            // The video context goes through itemRouter exactly as it arrives, and the resulting
            // target goes through navigateTo above.
            navigateTo(itemRouter.getTargetFor(itemContext))
        }
    }

    internal val binding: FragmentCollectionBinding
        get() = _binding!!

    /**
     * The base action bar is used only when the details section is forced hidden.
     */
    override fun getHasActionBar(): Boolean {
        return forceHideDetails
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Read once here, which is why deepLinkParameters has to be set before the fragment is
        // created; assigning it later has no effect.
        model.setDeepLinkParameters(deepLinkParameters)

        // The season dialog is shown on childFragmentManager, so its result arrives there under
        // RESULT_KEY; a result without SEASON_ID_KEY yields 0 from getLong.
        childFragmentManager.setFragmentResultListener(SeasonSelectionDialog.RESULT_KEY, this) { _, result ->
            model.setSelectedSeasonId(
                result.getLong(SeasonSelectionDialog.SEASON_ID_KEY)
            )
        }
        // Two observers: the scroll-to-top one declared below and an ItemPagingAdapterObserver
        // bound to this fragment; registering here rather than per view keeps them from being
        // added again on each view recreation.
        itemsPagingAdapter.registerAdapterDataObserver(itemPagingAdapterObserver)
        itemsPagingAdapter.registerAdapterDataObserver(ItemPagingAdapterObserver(this))
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The modal layout is used only on tablets that show the details section.
        setUseModalLayout(Device.isTablet && !forceHideDetails)
        val view = inflate(inflater, R.layout.fragment_collection, container)
        // The binding is made from contentView, the view the base class inflated, not from the
        // returned view; if contentView is null, _binding stays null and any later binding access
        // throws.
        _binding = contentView?.let { FragmentCollectionBinding.bind(it) }
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Set before the collectors start, so model callbacks fired by the first emissions reach
        // this view.
        model.setUiActions(uiActions)

        itemsPagingAdapter.addLoadStateListener(loadStateListener)

        // repeatOnLifecycle cancels every collector when the view stops and starts them again on
        // each start, so each flow is collected afresh after returning to the screen.
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                launch { itemContentViewState.collect(binding.itemContentView::setState) }
                launch { collectItemDetailsViewState() }
                launch { collectLoadingContent() }
                // collectLatest drops an unfinished submission when newer PagingData arrives.
                launch { model.items.collectLatest { submitPagingData(it) } }
                // A null context or item is skipped. Each emission rebuilds the toolbars, the
                // collapsing bar, the layout manager and the cell type.
                collectItemContext()
            }
        }

        // The action's class name becomes the gate's event name and the completion lambda is
        // empty; the follow-up runs from the non-ITEM_EXTRA branch of answerResultObserver, which
        // reads the action back from this LiveData.
        model.shouldOpenParentalGateLiveData.observe(viewLifecycleOwner) { (shouldOpen, action) ->
            if (shouldOpen) {
                ParentalGateInteractor.createParentalGateOrDoAction(
                    activity = homeActivity,
                    eventName = action::class.java.name
                ) {}
            }
        }

        // Tied to the view's lifecycle; onHiddenChanged removes and re-adds it so a hidden
        // fragment ignores gate answers.
        ParentalGateInteractor.answerResultLiveData.observe(viewLifecycleOwner, answerResultObserver)

        // A video ID passed in the arguments is fetched and opened right away
        val videoId = arguments?.getLong(VIDEO_ID_EXTRA, 0) ?: 0L
        // Absent or non-positive IDs, such as the default of 0, open nothing.
        if (videoId > 0) {
            fetchAndOpenVideo(videoId)
            // Opened once: back from the video shows this screen again, not the video.
            arguments?.remove(VIDEO_ID_EXTRA)
        }
    }

    /**
     * Example: a tablet without the details section gets 3 columns in portrait and 4 in landscape;
     * a phone, or any device showing details, gets 1 column.
     */
    private fun getGridLayoutColumnCount(includeDetailsSection: Boolean): Int {
        return if (!includeDetailsSection && Device.getType() != Device.Type.PHONE) {
            if (Device.getOrientation() == Configuration.ORIENTATION_PORTRAIT) {
                3
            } else {
                4
            }
        } else {
            1
        }
    }

    /**
     * Example: on a phone with VERTICAL thumbnails and no details section the count is 1 + 1 = 2
     * columns; on a tablet with SQUARE thumbnails it stays 3 or 4, since the extra column is added
     * only on phones.
     */
    internal fun setupRecyclerViewForItem(item: Item, includeDetailsSection: Boolean) {
        var gridLayoutColumnsCount = getGridLayoutColumnCount(includeDetailsSection)

        if (!includeDetailsSection) {
            // Items that are not a Collection, such as an OTTProduct, use the DEFAULT cell.
            val thumbnailType = (item as? Collection)?.thumbnailType ?: ThumbnailType.DEFAULT
            itemsPagingAdapter.setViewType(ItemViewType.Cell(thumbnailType))

            val isSmallerThumbnailStyle = Device.getType() == Device.Type.PHONE
            val isSquareVariation = setOf(ThumbnailType.VERTICAL, ThumbnailType.SQUARE).contains(thumbnailType)
            val extraColumns = if (isSquareVariation && isSmallerThumbnailStyle) 1 else 0
            gridLayoutColumnsCount += extraColumns
            // The top padding is five times margin_8dp plus the toolbar height; before layout the
            // toolbar height is 0, so only the margin part applies.
            val paddingTop = 5 * resources.getDimensionPixelSize(
                R.dimen.margin_8dp
            )
            binding.itemContentView.recyclerView.setPadding(
                null,
                paddingTop + binding.toolbar.height,
                null,
                null
            )
        }
        // Replaced on every call, even with the details section, where it is a single-column grid.
        binding.itemContentView.layoutManager = GridLayoutManager(
            context,
            gridLayoutColumnsCount
        )
    }

    /**
     * Removing the observer while hidden keeps gate answers from opening targets behind another
     * screen; LiveData lets the same observer be observed again with the same owner.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (hidden) {
            ParentalGateInteractor.answerResultLiveData.removeObserver(answerResultObserver)
        } else {
            ParentalGateInteractor.answerResultLiveData.observe(viewLifecycleOwner, answerResultObserver)
        }
    }

    override fun onPause() {
        super.onPause()
        // Only dismissed; the reference is kept and replaced by the next dialog.
        itemActionDialog?.dismiss()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cleared so nothing holds the destroyed view; the load state listener is removed because
        // the adapter outlives the view and the listener touches view state.
        _binding = null
        model.setUiActions(null)
        itemsPagingAdapter.removeLoadStateListener(loadStateListener)
    }

    override fun onDestroy() {
        super.onDestroy()
        // clear() disposes the subscriptions but leaves the composite usable, unlike dispose().
        disposables.clear()
        itemActionsController.destroy()
    }

    override fun onBackPressed(): Boolean {
        // Only the metadata search overlay is handled here; returning false lets the caller handle
        // every other back press.
        if (childFragmentManager.findFragmentByTag(MetadataSearchFragment::class.java.name) != null) {
            childFragmentManager.popBackStack(MetadataSearchFragment::class.java.name, FragmentManager.POP_BACK_STACK_INCLUSIVE)
            return true
        }
        return false
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Only tablets are laid out again, since off phones the column count depends on
        // orientation.
        if (Device.getType() == Device.Type.TABLET) {
            context?.let { setupRecyclerViewLayoutManager(it, model.includeDetailsSection) }
        }
    }

    override fun onToolbarOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The filter item opens the same sort dialog as the list's sort header.
            R.id.action_filter -> {
                showSortItemsDialog()
                true
            }
            else -> super.onToolbarOptionsItemSelected(item)
        }
    }

    internal fun setupToolbar(includeDetailsSection: Boolean) {
        // The title color is picked to contrast with the action bar color.
        binding.collapsedTitle.run {
            setTextColor(ThemeManager.getTextColor(ThemeManager.getActionBarColor(context)))
        }

        binding.collectionToolbar.run {
            // Cleared first because this runs on every item context, and inflating again would
            // otherwise stack duplicate menu items.
            menu.clear()
            // With details: back arrow on phones and close icon elsewhere; without details: the
            // theme's actionBarBackDrawable.
            setNavigationIcon(
                if (includeDetailsSection) {
                    if (Device.getType() == Device.Type.PHONE) {
                        R.drawable.ic_arrow_back_light
                    } else {
                        R.drawable.ic_close_light
                    }
                } else {
                    ThemeManager.getAttributeDrawableResId(
                        context,
                        R.attr.actionBarBackDrawable
                    )
                }
            )

            setNavigationOnClickListener {
                activity?.onBackPressed()
            }
            setOnMenuItemClickListener(::onToolbarOptionsItemSelected)

            // The filter menu is used only without the details section.
            val menuResId = if (includeDetailsSection) {
                R.menu.menu_collection
            } else {
                R.menu.menu_collection_with_filter
            }
            inflateMenu(menuResId)
            // Read once into a local so the null check and the cast button setup use the same
            // menu.
            val menu = menu
            if (menu != null) {
                homeActivity?.setUpMediaRouteButton(menu, R.id.action_cast)
            }
        }
    }

    internal fun setupToolbarWithItem(itemContext: ItemContext<*>) {
        // Falls back to a blank thumbnail when the item has none.
        ImageHelper.load(binding.collectionThumb, itemContext.item.getListThumbnailOrBlank())
        binding.collapsedTitle.text = itemContext.item.title
        setupTrailerButton(itemContext)
    }

    internal fun setupCollapsingToolBar(includeDetailsSection: Boolean, thumbnailImageView: ImageView?) {
        binding.collectionToolbar.setBackgroundColor(ThemeManager.getActionBarColor(context))
        val collectionAppBarLayout = binding.collectionAppBarLayout
        collectionAppBarLayout.visibility = View.VISIBLE
        val toolbarDropShadow = findViewById<View>(R.id.collection_bottom_drop_shadow)
        // The thumbnail is shown only when the details section is included.
        thumbnailImageView?.visibility = if (includeDetailsSection) View.VISIBLE else View.GONE

        if (!includeDetailsSection) {
            collectionAppBarLayout.setBackgroundColor(ThemeManager.getActionBarColor(context))
        }

        // Example: totalScrollRange 200 and verticalOffset -50 give 0.25, shadow alpha 1 - 0.5 =
        // 0.5 and thumbnail alpha 0.75; from 0.5 collapsed the shadow is fully clear. A range of 0
        // is read as 1, so the division never divides by zero.
        collectionAppBarLayout.addOnOffsetChangedListener(AppBarLayout.OnOffsetChangedListener { appBarLayout, verticalOffset ->
            val totalScrollRange = appBarLayout.totalScrollRange.takeIf { it > 0 } ?: 1
            appbarOffsetPercentage = if (includeDetailsSection) abs(verticalOffset).toFloat() / totalScrollRange else 1f
            val shadowColorAlpha = (1 - (2 * appbarOffsetPercentage)).coerceAtLeast(0f)
            toolbarDropShadow?.alpha = shadowColorAlpha
            thumbnailImageView?.alpha = 1 - appbarOffsetPercentage
        })
    }

    private fun setupTrailerButton(
        itemContext: ItemContext<*>
    ) {
        binding.collectionInfoTrailer.run {
            // Collections use trailerId and products use trailerVideoId; other items have none.
            val trailerId = getTrailerId(itemContext)
            // A null ID counts as 0, so the button hides both for a missing trailer and for an ID
            // of 0 or less.
            visibility = if (trailerId.orZero() > 0L) View.VISIBLE else View.GONE
            onClick {
                trailerId?.let {
                    fetchAndOpenVideo(it)
                }
            }
        }
    }

    internal fun setupRecyclerViewLayoutManager(context: Context, includeDetailsSection: Boolean) {
        // Without details: a grid whose side and top padding is the device's browse padding minus
        // browse_item_padding, with the bottom padding kept; with details: a linear list, with
        // side padding and trailer margins on tablets only.
        if (!includeDetailsSection) {
            binding.itemContentView.layoutManager = GridLayoutManager(
                context,
                getGridLayoutColumnCount(includeDetailsSection = false)
            )
            val padding = when (Device.getType()) {
                Device.Type.TABLET -> {
                    resources.getDimensionPixelSize(R.dimen.tablet_browse_padding) -
                        resources.getDimensionPixelSize(R.dimen.browse_item_padding)
                }
                else -> {
                    resources.getDimensionPixelSize(R.dimen.phone_browse_padding) -
                        resources.getDimensionPixelSize(R.dimen.browse_item_padding)
                }
            }
            binding.itemContentView.run {
                setPadding(padding, padding, padding, paddingBottom)
            }
        } else {
            binding.itemContentView.layoutManager = LinearLayoutManager(context)
            if (Device.getType() == Device.Type.TABLET) {
                val padding = resources.getDimensionPixelSize(
                    R.dimen.phone_browse_padding
                )
                binding.itemContentView.setPadding(padding, null, padding, null)
                binding.collectionInfoTrailer.setMargins(padding * 2, null, null, padding * 2)
            }
        }
        // The visibility checks below read model.includeDetailsSection, not the parameter: the
        // collection toolbar shows only without details, while the back button and cast container
        // show only with it.
        binding.collectionToolbar.visibility = if (!model.includeDetailsSection) View.VISIBLE else View.GONE
        binding.collectionToolbar.patchMediaRouteButtonTheme()
        binding.collapseBackButton.onClick {
            activity?.onBackPressed()
        }
        binding.collapseBackButton.visibility = if (model.includeDetailsSection) {
            View.VISIBLE
        } else {
            View.GONE
        }
        binding.mediaRoutButtonContainer.visibility = if (!model.includeDetailsSection) {
            View.GONE
        } else {
            View.VISIBLE
        }

        if (!model.includeDetailsSection) {
            val padding = resources.getDimensionPixelSize(R.dimen.padding_24dp)
            // Overwrites the top padding set by setupRecyclerViewForItem, so whichever of the two
            // runs last decides the final top padding.
            binding.itemContentView.recyclerView.setPadding(
                null,
                padding,
                null,
                null
            )
        }

        // GridLayoutManager extends LinearLayoutManager, so the cast works in both layouts. The
        // toolbar shows only when details are included and the first fully visible row is a
        // ListItemViewHolder.Item; isShowingToolbar starts false and makes the fade run only on a
        // change.
        binding.itemContentView.recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            var isShowingToolbar: Boolean = false
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val showToolbar = (recyclerView.layoutManager as? LinearLayoutManager)
                    ?.findFirstCompletelyVisibleItemPosition()
                    ?.let { firstVisibleItemPosition ->
                        recyclerView.findViewHolderForAdapterPosition(firstVisibleItemPosition)
                    } ?.let { viewHolder ->
                        viewHolder as? ListItemViewHolder.Item
                    } != null && model.includeDetailsSection
                if (showToolbar != isShowingToolbar) {
                    val toolbar = binding.toolbar
                    if (showToolbar) {
                        toolbar.fadeIn()
                    } else {
                        toolbar.fadeOut()
                    }
                    isShowingToolbar = showToolbar
                }
            }
        })
    }

    private fun fetchAndOpenVideo(videoId: Long) {
        // Fetched from the remote source on an IO thread and handled on the main thread; errors
        // are only logged. The video's parent comes from the current item context, or is null when
        // there is none.
        BrandInteractor.siteApiClient.video(videoId).get(VimeoOTTApiClient.FetchPriorityStrategy.REMOTE)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = {
                    debugLog("Could not open VideoDetailsFragment", it)
                },
                onNext = { video ->
                    val itemContext = model.itemContext.value
                    val parent = itemContext?.let(ContextParent.Companion::from)

                    val target = itemRouter.getTargetFor(
                        ItemContext(item = video, parent = parent)
                    )
                    homeActivity?.navigateTo(target)
                }
            )
            .addTo(disposables)
    }

    private fun onListItemAction(action: VHXListItemHolder.ListItemAction) {
        when (action) {
            is VHXListItemHolder.ListItemAction.Selected -> {
                // Analytics is sent before routing, so it is sent even when routing is denied.
                sendItemSelectedAnalytics(action.itemContext)
                try {
                    var innerItemContext = action.itemContext

                    // A season row gets the series of this screen: for example a parent Season 42
                    // shown on item 7 becomes Season(42, null, Series(7, null, null)); without a
                    // current item the series is null.
                    if (innerItemContext.parent is ContextParent.Collection.Season) {
                        // we need to set series for seasons
                        val seriesId = model.itemContext.value?.item?.id

                        val series = seriesId?.let {
                            ContextParent.Collection.Series(it, null, null)
                        }

                        val id = innerItemContext.parent.id
                        innerItemContext = ItemContext(
                            item = innerItemContext.item,
                            parent = ContextParent.Collection.Season(
                                id,
                                null,
                                series
                            )
                        )
                    }
                    val target = itemRouter.getTargetFor(innerItemContext)
                    homeActivity?.navigateTo(target)
                } catch (e: ExtraFileController.ExtraFileAccessDeniedException) {
                    // The gate receives the original item context, not the rebuilt one;
                    // answerResultObserver reads it back from the answer's data when the event
                    // name is ITEM_EXTRA.
                    ParentalGateInteractor.createParentalGateOrDoAction(
                        activity = homeActivity,
                        eventName = ITEM_EXTRA,
                        itemContext = action.itemContext
                    ) {
                        // The denial is routed from a coroutine tied to the fragment lifecycle.
                        lifecycleScope.launch {
                            navigateToGateAction(e)
                        }
                    }
                }
            }
            is VHXListItemHolder.ListItemAction.OptionsSelected -> uiActions.showOptionsDialogForItem(action.itemContext)
        }
    }

    // Added in onViewCreated and removed in onDestroyView, as the adapter outlives the view.
    private val loadStateListener: (CombinedLoadStates) -> Unit = { loadState ->
        when (loadState.refresh) {
            is LoadState.Error -> showCouldNotLoadContentError {}
            is LoadState.NotLoading -> hideNoNetworkOverlay()
            else -> Unit
        }
    }

    private val itemPagingAdapterObserver = object : RecyclerView.AdapterDataObserver() {
        // Reads _binding, so an insertion while no view exists does nothing.
        override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
            // Keeps the list at the top when items are inserted at its start
            if (positionStart == 0) {
                _binding?.itemContentView?.recyclerView?.scrollToPosition(0)
            }
        }
    }

    private val answerResultObserver = Observer<ParentalGateInteractor.AnswerResult> {
        // Wrong answers are ignored. ITEM_EXTRA answers reopen the item stored as data; all others
        // take the stored action from shouldOpenParentalGateLiveData and run it through the model
        // after the gate closes.
        if (it.isCorrect) {
            if (it.eventName == ITEM_EXTRA) {
                (it.data as? ItemContext<*>)?.let { itemContext -> openTargetForGateAction(itemContext) }
            } else {
                val callToAction = model.shouldOpenParentalGateLiveData.value?.second
                ParentalGateInteractor.executeActionAfterParentalGateIsClosed(parentFragmentManager) {
                    callToAction?.let(model::navigateToTarget)
                }
            }
        }
    }

    private fun openTargetForGateAction(itemContext: ItemContext<*>) {
        try {
            // Same routing as a list selection, but a second denial goes to navigateToGateAction
            // instead of opening the gate again.
            val target = itemRouter.getTargetFor(itemContext)
            homeActivity?.navigateTo(target)
        } catch (e: ExtraFileController.ExtraFileAccessDeniedException) {
            lifecycleScope.launch {
                navigateToGateAction(e)
            }
        }
    }

    private fun sendItemSelectedAnalytics(itemContext: ItemContext<*>) {
        // No event is sent when the item has no parent or when AnalyticsItemType cannot map the
        // item; the elvis return inside the arguments leaves before the event is built. Only a
        // Category parent can be featured.
        val collection = itemContext.parent ?: return
        val event = BigPictureEvent.CollectionItemSelected(
            isFeatured = collection is ContextParent.Collection.Category && collection.featured,
            collectionId = collection.id,
            collectionType = VxCollectionType.from(collection),
            itemId = itemContext.item.id,
            itemIndex = collection.itemIndex,
            itemTotal = collection.itemsTotal,
            itemType = AnalyticsItemType.from(itemContext.item) ?: return,
            currentScreen = Screen.COLLECTION_DETAIL
        )
        AnalyticsClient.sendEvent(event)
    }

    private fun showSeasonDialog(seasonSelectionHeader: ItemsListHeader.SelectionListHeader) {
        // A dialog already showing under the tag blocks a second one from repeated taps.
        if (childFragmentManager.findFragmentByTag(SEASON_SELECTION_DIALOG_TAG) != null) {
            return
        }
        seasonSelectionHeader.itemContext.parent?.let {
            // The header's parent ID is the current season, and its item, cast to Collection,
            // supplies the series ID.
            SeasonSelectionDialog
                .from(
                    selectedSeasonId = it.id,
                    seriesId = (seasonSelectionHeader.itemContext.item as Collection).id
                )
                .show(childFragmentManager, SEASON_SELECTION_DIALOG_TAG)
        }
    }

    protected fun showSortItemsDialog() {
        // Returns while detached, so the requireContext below cannot throw.
        context ?: return

        // Always offers the same three orderings; the chosen one is written to
        // model.currentOrdering.
        SortItemsDialogFactory.show(
            context = requireContext(),
            state = SortItemsDialogFactory.State(
                selectedOrdering = model.currentOrdering,
                orderings = listOf(
                    SortItemsDialogFactory.Ordering.Default,
                    SortItemsDialogFactory.Ordering.ReleaseDate,
                    SortItemsDialogFactory.Ordering.Alphabetical
                )
            ) { selectedOrdering ->
                model.currentOrdering = selectedOrdering
            }
        )
    }

    private fun getTrailerId(
        itemContext: ItemContext<*>
    ): Long? = when (val item = itemContext.item) {
        is Collection -> {
            item.trailerId
        }
        is OTTProduct -> {
            item.trailerVideoId
        }
        else -> null
    }

    /**
     * Argument keys for this fragment; ITEM_EXTRA is also the parental gate event name that marks
     * an item selection, and the season tag is used both to show the dialog and to look it up.
     */
    companion object {
        const val ITEM_EXTRA = "ItemDetailsFragment.itemExtra"
        const val ITEM_ID_EXTRA = "ItemDetailsFragment.Item.Id"
        const val VIDEO_ID_EXTRA = "ItemDetailsFragment.Video.Id"
        const val FORCE_HIDE_DETAILS_EXTRA = "ItemDetailsFragment.ForceHideDetails"
        private const val SEASON_SELECTION_DIALOG_TAG = "SeasonSelectionDialog"
    }
}
