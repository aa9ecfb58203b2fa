/*
 * Shows a paged grid of item cards on a TV screen, configured entirely from the arguments Bundle
 * written by the two newInstance factories. onCreate reads those arguments to pick the column
 * count, top padding, card presenter and click handling. onViewCreated then collects the view
 * model's paging flow while the view is resumed, wraps each item in a card that carries its parent
 * context, and submits it to the paging adapter. A second collector watches the adapter's load
 * state to show an empty-state subtitle on the purchases tab. Screen analytics are sent on resume
 * and when the fragment is unhidden.
 */
package androidx.leanback.app

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.viewModels
import androidx.leanback.widget.TitleHelper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.paging.map
import com.valrebex.player.ott.models.Item
import com.valrebex.player.ott.models.video.OttVideo
import kotlin.LazyThreadSafetyMode
import kotlin.lazy
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import tv.vhx.R
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.AnalyticsItemType
import tv.vhx.api.analytics.PlatformEventType
import tv.vhx.api.analytics.Screen
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.collection.ThumbnailType
import tv.vhx.api.models.collection.getThumbnailTypeOrDefault
import tv.vhx.api.models.product.OTTProduct
import tv.vhx.navigation.NavigationController
import tv.vhx.routing.ItemRouter
import tv.vhx.tv.OnCardItemViewClickedListener
import tv.vhx.tv.adapter.PagingObjectAdapter
import tv.vhx.tv.details.CustomTitleHelper
import tv.vhx.tv.itemsgrid.ItemsPagingSourceFactory
import tv.vhx.tv.itemsgrid.ItemsPagingSourceFactory.ContentType
import tv.vhx.tv.itemsgrid.TvItemsGridViewModel
import tv.vhx.tv.presenter.CardPresenter
import tv.vhx.tv.presenter.TvCustomTopPaddingGridPresenter
import tv.vhx.ui.item.ContextParent
import tv.vhx.ui.item.ItemContext

class TvItemsGridFragment : VerticalGridSupportFragment() {

    /**
     * Set in onViewCreated and cleared in onDestroyView; while it is null, getTitleHelper falls
     * back to the superclass helper.
     */
    private var titleHelper: TitleHelper? = null

    /**
     * The factory runs on first access of model and reads the arguments then. isCached defaults to
     * true when the key is absent, as it is with the first newInstance, and contentType is passed
     * on even if null.
     */
    private val model: TvItemsGridViewModel by viewModels {
        val isCached = requireArguments().getBoolean(ARG_IS_CACHED, true)
        val contentType = requireArguments().getParcelable<ContentType>(ARG_CONTENT_TYPE)
        TvItemsGridViewModel.Factory(
            itemsPagingSourceProvider = ItemsPagingSourceFactory(contentType)::create,
            isCached = isCached
        )
    }

    /**
     * Falls back to Screen.NONE when there are no arguments or no stored screen name; a stored
     * name that is not one of Screen's constants makes valueOf throw.
     */
    private val screen by lazy(LazyThreadSafetyMode.NONE) {
        arguments?.getString(ARG_SCREEN, Screen.NONE.name)?.let {
            Screen.valueOf(it)
        } ?: Screen.NONE
    }

    /**
     * The context this grid itself was opened from, stored by the first newInstance and passed
     * with each screen event; null when absent.
     */
    private val contextParent by lazy(LazyThreadSafetyMode.NONE) {
        arguments?.getParcelable<ContextParent>(ARG_CONTEXT_PARENT)
    }

    /**
     * Builds the context that cards in this grid report as their parent, from the stored parent
     * id, title and children type. Returns null when there are no arguments, the parent id is
     * missing or not positive, or no children type was stored. This is the case for a video item
     * or the second newInstance, which store no parent id.
     */
    private fun childrenContextParent(): ContextParent? {
        return arguments?.let {
            arguments?.getLong(ARG_PARENT_ID, 0).takeIf { id -> (id ?: 0) > 0 }?.let { id ->
                val title = arguments?.getString(ARG_PARENT_TITLE)
                arguments?.getString(ARG_CHILDREN_CONTEXT_PARENT)?.let { type ->
                    ContextParent.from(
                        id = id,
                        title = title,
                        type = type
                    )
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val args = requireArguments()
        title = args.getString(ARG_TITLE)
        val thumbType = ThumbnailType.Converter().fromString(args.getString(ARG_THUMB_TYPE))
        // Square thumbnails get five columns, all other types four.
        val numOfColumns = when (thumbType) {
            ThumbnailType.SQUARE -> CUSTOM_NUM_COLUMNS
            else -> DEFAULT_NUM_COLUMNS
        }
        // With no title, the top padding is only the overscan margin; with a title it is 20% of
        // the screen height, e.g. a screen 1080 px tall gives 216 px.
        val paddingTop = when (title) {
            null -> resources.getDimensionPixelSize(com.valrebex.player.R.dimen.overscan_horizontal_margin)
            else -> (resources.displayMetrics.heightPixels * .20).toInt()
        }

        setGridPresenter(TvCustomTopPaddingGridPresenter(numOfColumns, paddingTop, thumbType))

        // Card clicks go through the hosting activity as navigation controller and an ItemRouter
        // bound to this grid's screen.
        onItemViewClickedListener = object : OnCardItemViewClickedListener() {
            private var navigationController: NavigationController? = null
            override fun setNavigationController(navigationController: NavigationController?) {
                this.navigationController = navigationController
            }

            // Resolved from the hosting activity on each call; null if the activity does not
            // implement NavigationController.
            override fun getNavigationController(): NavigationController? =
                activity as? NavigationController

            private var itemRouter: ItemRouter? = ItemRouter(screen)
            override fun getItemRouter(): ItemRouter? = itemRouter

            override fun setItemRouter(itemRouter: ItemRouter?) {
                this.itemRouter = itemRouter
            }

            // On the search screen, sends a search-selection event with the card's position in the
            // adapter's items and the model's total item count, typing the item as video or
            // otherwise as collection. On other screens the default handling runs without a row
            // index.
            override fun sendItemSelectedAnalytics(
                cardItem: CardPresenter.CardItem.Item,
                indexOnRow: Int?
            ) {
                val itemContext = cardItem.itemContext
                if (getItemRouter()?.screen == Screen.SEARCH) {
                    AnalyticsClient.sendEvent(
                        event = PlatformEventType.SEARCH_ITEM_SELECTED,
                        id = itemContext.item.id,
                        type = if (itemContext.item is OttVideo) AnalyticsItemType.Video else AnalyticsItemType.Collection,
                        index = (adapter as PagingObjectAdapter<*>).items.indexOf(cardItem),
                        count = model.getItemsCount(),
                        videoTitle = if (itemContext.item is OttVideo) itemContext.item.title else null,
                        collectionTitle = if (itemContext.item is Collection) itemContext.item.title else null
                    )
                } else {
                    super.sendItemSelectedAnalytics(cardItem = cardItem, indexOnRow = null)
                }
            }
        }
        // The card presenter is configured with the same thumbnail type as the grid presenter.
        adapter = PagingObjectAdapter(CardPresenter.getInstance(CardPresenter.Config(thumbType)))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Bound to this view and its title view, so it is rebuilt each time the view is recreated.
        titleHelper = CustomTitleHelper(view as ViewGroup, titleView)
        viewLifecycleOwner.lifecycleScope.launch {
            // Both collectors run only while the view is resumed. They are cancelled on pause and
            // started again on the next resume, so each resume collects model.items afresh.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                @Suppress("UNCHECKED_CAST")
                val pagingAdapter = adapter as PagingObjectAdapter<CardPresenter.CardItem>
                launch {
                    // Every load-state change re-checks whether the adapter holds no items, so the
                    // purchases subtitle follows refreshes and appends.
                    pagingAdapter.loadStateFlow.collect {
                        updatePurchaseTabSubtitle(pagingAdapter.size() == 0)
                    }
                }
                launch {
                    // collectLatest abandons an older PagingData once a newer one arrives. index
                    // starts at 0 for each emission and counts items in the order the map lambda
                    // sees them: the first three mapped items get itemIndex 0, 1 and 2, each with
                    // the model's current item count. When childrenContextParent returns null, the
                    // card has no parent and no index is set.
                    model.items.collectLatest { pagingData ->
                        var index = 0
                        // Each card carries its position and the total count in its parent context.
                        val cardItemsPagingData = pagingData.map { item ->
                            CardPresenter.CardItem.Item(
                                ItemContext(
                                    item = item,
                                    parent = childrenContextParent()?.also { parent ->
                                        parent.itemIndex = index++
                                        parent.itemsTotal = model.getItemsCount()
                                    }
                                )
                            )
                        }
                        // submitData suspends for as long as this PagingData is being presented,
                        // so collectLatest cancelling it is what lets a newer emission replace it.
                        pagingAdapter.submitData(cardItemsPagingData)
                    }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Covers the first display and returning to the fragment; onHiddenChanged covers show and
        // hide transactions that do not resume it.
        sendScreenEvent()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The title helper is dropped with the view so it does not outlive it, and is recreated in
        // onViewCreated. The click listener is kept: it holds no view, and onCreate, which sets it,
        // does not run again when the view is recreated from the back stack.
        titleHelper = null
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            sendScreenEvent()
        }
    }

    /**
     * Returns the custom helper while the view exists, otherwise the superclass helper.
     */
    override fun getTitleHelper(): TitleHelper {
        return titleHelper ?: super.getTitleHelper()
    }

    /**
     * Sends nothing unless isVisible. A positive parent id takes precedence and is reported as a
     * product when the children context type is "product", otherwise as a collection, or with a
     * null type if none was stored. Only without a parent id is the video id used.
     */
    private fun sendScreenEvent() {
        if (isVisible) {
            val videoId = arguments?.getLong(ARG_VIDEO_ID)
            val parentId = arguments?.getLong(ARG_PARENT_ID)?.takeIf { it > 0 }
            val itemType = arguments?.getString(ARG_CHILDREN_CONTEXT_PARENT)?.let { childrenContextParent ->
                if (childrenContextParent == "product") AnalyticsItemType.Product else AnalyticsItemType.Collection
            }
            when {
                parentId != null -> AnalyticsClient.sendScreenEvent(screen, parentId, itemType, contextParent)
                videoId != null -> AnalyticsClient.sendScreenEvent(screen, videoId, AnalyticsItemType.Video, contextParent)
            }
        }
    }

    /**
     * Only the purchases tab gets a subtitle: the empty-state message when the adapter has no
     * items, and an empty string otherwise to clear it. subtitle_text is looked up in titleView
     * each time, so nothing happens if either view is missing.
     */
    private fun updatePurchaseTabSubtitle(isDataSetEmpty: Boolean) {
        val contentType = requireArguments().getParcelable<ContentType>(ARG_CONTENT_TYPE)
        if (isPurchaseTab(contentType)) {
            titleView?.findViewById<TextView>(R.id.subtitle_text)?.let {
                it.text = when (isDataSetEmpty) {
                    true -> getString(R.string.purchases_tab_empty_state_message_text)
                    false -> ""
                }
            }
        }
    }

    // The purchases tab is a collection content type with the reserved id -3.
    private fun isPurchaseTab(contentType: ContentType?): Boolean {
        return contentType is ContentType.Collection && contentType.collectionId == ItemsPagingSourceFactory.PURCHASES_ID
    }

    companion object {
        /**
         * Bundle keys shared by the factories and the argument readers above.
         */
        private const val ARG_TITLE = "arg_title"
        private const val ARG_VIDEO_ID = "arg_video_id"
        private const val ARG_PARENT_ID = "arg_parent_id"
        private const val ARG_PARENT_TITLE = "arg_parent_title"
        private const val ARG_CONTENT_TYPE = "content_type"
        private const val ARG_THUMB_TYPE = "arg_thumb_type"
        private const val ARG_SCREEN = "arg_screen"
        private const val ARG_IS_CACHED = "arg_is_cached"
        private const val ARG_CONTEXT_PARENT = "arg_context_parent"
        private const val ARG_CHILDREN_CONTEXT_PARENT = "arg_children_context_parent"
        /**
         * Column counts chosen in onCreate: square thumbnails use CUSTOM_NUM_COLUMNS, all others
         * DEFAULT_NUM_COLUMNS.
         */
        private const val CUSTOM_NUM_COLUMNS = 5
        private const val DEFAULT_NUM_COLUMNS = 4

        /**
         * Builds a grid for an item context. Collections and products store their id and title as
         * the parent, videos store only their id, and a null context stores neither. The thumbnail
         * type comes from a collection or is DEFAULT. isCached is not stored, so the view model
         * gets true.
         */
        fun newInstance(
            itemContext: ItemContext<out Item>?,
            title: String?,
            screen: Screen,
            contentType: ContentType
        ): TvItemsGridFragment {
            val fragment = TvItemsGridFragment()
            fragment.arguments = Bundle().apply {
                when (itemContext?.item) {
                    is Collection, is OTTProduct -> {
                        putLong(ARG_PARENT_ID, itemContext.item.id)
                        putString(ARG_PARENT_TITLE, itemContext.item.title)
                    }
                    is OttVideo -> putLong(ARG_VIDEO_ID, itemContext.item.id)
                }
                itemContext?.let {
                    // Stores both the context this grid came from and the context its children
                    // will report; for the latter only ContextParent's type is kept, and
                    // childrenContextParent rebuilds it later.
                    putParcelable(ARG_CONTEXT_PARENT, itemContext.parent)
                    val contextParent = ContextParent.from(itemContext)
                    putString(ARG_CHILDREN_CONTEXT_PARENT, contextParent?.type)
                }
                putParcelable(ARG_CONTENT_TYPE, contentType)
                putString(ARG_TITLE, title)
                putString(ARG_SCREEN, screen.name)
                val type = when (val item = itemContext?.item) {
                    is Collection -> item.getThumbnailTypeOrDefault()
                    else -> ThumbnailType.DEFAULT
                }
                putString(ARG_THUMB_TYPE, ThumbnailType.Converter().toString(type))
            }
            return fragment
        }

        /**
         * Builds a grid from a content type alone, with no parent, video, context or thumbnail
         * type arguments; only this factory stores isCached.
         */
        fun newInstance(
            title: String?,
            screen: Screen,
            contentType: ContentType,
            isCached: Boolean = true
        ): TvItemsGridFragment {
            val fragment = TvItemsGridFragment()
            fragment.arguments = Bundle().apply {
                putParcelable(ARG_CONTENT_TYPE, contentType)
                putString(ARG_TITLE, title)
                putString(ARG_SCREEN, screen.name)
                putBoolean(ARG_IS_CACHED, isCached)
            }
            return fragment
        }
    }
}
