/*
 * Shows a bottom sheet (or a plain dialog on non-phone devices) listing actions for one item, with
 * the item's own row on top. The companion's showFor turns controller actions into numeric
 * identifiers and stores them, with the item id and type code, in the fragment arguments. After
 * the view is created, loadArgs fetches the item on an IO thread and builds an ItemOptionsAdapter
 * from those arguments. Each action row draws its icon and label from live state: My List
 * membership is loaded as the row binds, and the download state is read once. A debounced tap
 * passes the action back through onOptionSelectedCallback, where it is mapped back to a controller
 * action, and then the dialog is dismissed.
 */
package tv.vhx.ui

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.exoplayer2.offline.Download.STATE_COMPLETED
import com.google.android.exoplayer2.offline.Download.STATE_DOWNLOADING
import com.google.android.exoplayer2.offline.Download.STATE_QUEUED
import com.google.android.exoplayer2.offline.Download.STATE_RESTARTING
import com.google.android.exoplayer2.scheduler.Requirements
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.valrebex.player.ott.models.Item
import com.valrebex.player.ott.models.video.OttVideo
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.VHXApplication.Companion.getString
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.item.extractRealItem
import tv.vhx.api.models.live.LiveEvent
import tv.vhx.collection.viewholders.VHXListItemHolder
import tv.vhx.controllers.ItemActionsController
import tv.vhx.controllers.access.AccessResult
import tv.vhx.extension.asActivity
import tv.vhx.extension.debugLog
import tv.vhx.extension.inflate
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.ui.item.ContextParent
import tv.vhx.ui.item.ItemContext
import tv.vhx.util.Device
import tv.vhx.util.download.DLManager
import tv.vhx.util.download.resolveDownloadIconResource
import tv.vhx.util.ui.dialog.RoundedBottomSheetDialogFragment
import tv.vhx.util.ui.theme.ThemeManager

@SuppressLint("ParcelCreator")
class ItemActionsDialog : RoundedBottomSheetDialogFragment() {
    /**
     * Read once, when the fragment is constructed; loadArgs uses it both to fetch the item and to
     * build the My List lookup.
     */
    private val siteApiClient = BrandInteractor.siteApiClient

    /**
     * Holds the item-loading subscription so that onDestroy can dispose it and stop a late result
     * from reaching a destroyed view.
     */
    private var disposable: Disposable? = null

    /**
     * Set by showFor on the instance only and never written to the arguments, so an instance
     * rebuilt from its arguments has this as null and a tap only dismisses.
     */
    var onOptionSelectedCallback: ((DialogAction<*>) -> Unit)? = null

    /**
     * `id` is a view id resource, and `identifier` is the number stored in the arguments and
     * decoded by fromIdentifier. T is the state each action needs in order to build its row.
     */
    sealed class DialogAction<T>(
        val id: Int,
        val identifier: Int
    ) {
        abstract fun getMenuOption(value: T): MenuOption

        object MyList : DialogAction<Boolean?>(R.id.options_popup_my_list, 100) {
            /**
             * Marker value used in place of a drawable id; ActionViewHolder.bind checks for it and
             * shows the progress bar instead of the icon.
             */
            internal const val SPINNER = -1

            override fun getMenuOption(value: Boolean?): MenuOption {
                // null means membership is still loading; it keeps the "add" title but swaps the
                // icon for the SPINNER marker.
                return when (value) {
                    true -> MenuOption(
                        iconResourceId = R.drawable.ic_watchlist_on_light,
                        title = getString(R.string.general_actions_remove_from_my_list_button)
                    )
                    false -> MenuOption(
                        iconResourceId = R.drawable.ic_watchlist_off_light,
                        title = getString(R.string.general_actions_add_to_my_list_button)
                    )
                    else -> MenuOption(
                        iconResourceId = SPINNER,
                        title = getString(R.string.general_actions_add_to_my_list_button)
                    )
                }
            }
        }

        object Share : DialogAction<Any>(R.id.options_popup_share, 102) {
            /**
             * The value is ignored, so the object passes itself to satisfy the Any parameter.
             */
            fun getMenuOption() = getMenuOption(this)

            override fun getMenuOption(value: Any): MenuOption {
                return MenuOption(
                    iconResourceId = R.drawable.ic_share_small_light,
                    title = getString(R.string.general_actions_share_button)
                )
            }
        }

        object Download : DialogAction<Int?>(R.id.options_popup_download, 101) {
            override fun getMenuOption(downloadState: Int?): MenuOption {
                // Bit mask of the download requirements that are not met right now; only the
                // network bits are tested below.
                val waitingForRequirements = DLManager.getNotMetRequirements()
                // A null resource becomes 0, which bind renders as no icon at all.
                val drawableRes = resolveDownloadIconResource(downloadState, waitingForRequirements) ?: 0
                val textRes = when {
                    // For example, if only NETWORK_UNMETERED is unmet, the AND is non-zero and the
                    // row reads as waiting; if the mask has neither network bit, a queued download
                    // offers "stop".
                    downloadState == STATE_QUEUED -> when{
                        // Unmet requirements keep a queued download waiting for Wi-Fi
                        (waitingForRequirements and (Requirements.NETWORK or Requirements.NETWORK_UNMETERED)) != 0 -> R.string.library_offline_waiting_wifi_button
                        else -> R.string.library_offline_stop_download_button
                    }
                    downloadState == STATE_RESTARTING
                            || downloadState == STATE_DOWNLOADING -> R.string.library_offline_stop_download_button
                    // A finished download offers removal; null (logged out) and every other state
                    // fall through to "download".
                    downloadState == STATE_COMPLETED -> R.string.general_remove_button
                    else -> R.string.general_actions_download_button
                }
                return MenuOption(
                    iconResourceId = drawableRes,
                    title = getString(textRes)
                )
            }
        }

        object SetReminder : DialogAction<Any>(R.id.options_popup_reminder, 104) {
            fun getMenuOption() = getMenuOption(this)

            override fun getMenuOption(value: Any): MenuOption {
                return MenuOption(
                    iconResourceId = R.drawable.ic_calendar_light,
                    title = getString(R.string.browse_featured_remind_me_button)
                )
            }
        }

        /**
         * The item is not read; every Remove row looks the same.
         */
        object Remove : DialogAction<Item>(R.id.options_popup_delete, 103) {
            override fun getMenuOption(value: Item): MenuOption {
                return MenuOption(
                    iconResourceId = R.drawable.ic_close,
                    title = getString(R.string.general_remove_button)
                )
            }
        }

        data class MenuOption(
            @DrawableRes val iconResourceId: Int,
            val title: String
        )

        companion object {
            /**
             * Any identifier that matches none of the four checks maps to Remove, so 103 and also
             * an unexpected value such as 999 both give Remove.
             */
            fun fromIdentifier(identifier: Int): DialogAction<*> {
                return when (identifier) {
                    MyList.identifier -> MyList
                    Download.identifier -> Download
                    Share.identifier -> Share
                    SetReminder.identifier -> SetReminder
                    else -> Remove
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Style 0 is DialogFragment.STYLE_NORMAL; only the theme changes.
        setStyle(0, R.style.BottomSheetDialogTheme)
    }

    @SuppressLint("InflateParams")
    override fun onCreateCardView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) {
        inflater.inflate(
            R.layout.playback_preferences_view, container, true
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Runs here, not in onCreate, because the success handler looks up the list inside `view`.
        loadArgs()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return when (Device.type) {
            // On phones a BottomSheetDialog replaces the super dialog; on other devices the title
            // is removed before any content is set, as Window.requestFeature requires.
            Device.Type.PHONE -> BottomSheetDialog(requireContext(), R.style.BottomSheetDialogNoShadowTheme)
            else -> super.onCreateDialog(savedInstanceState).apply {
                window?.requestFeature(Window.FEATURE_NO_TITLE)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // Stops a pending item load; the adapter's own My List subscription is disposed
        // separately.
        disposable?.dispose()
    }

    private fun loadArgs() {
        // With no arguments nothing loads, and the sheet stays empty.
        val args = arguments ?: return

        // A missing id reads as 0 and a missing type as 0, which is VIDEO_TYPE.
        val itemId = args.getLong(ITEM_ID_ARG_KEY)
        val itemType = args.getInt(ITEM_TYPE_ARG_KEY)
        val contextParent = args.getParcelable<ContextParent>(CONTEXT_PARENT_KEY)
        // A missing array gives no options, and the adapter then reports zero rows, header
        // included.
        val options = args.getIntArray(OPTIONS_ARG_KEY)?.map { DialogAction.fromIdentifier(it) }
            ?: emptyList()
        // PURCHASE_TYPE and any unknown code fall to the product endpoint.
        val loader = when (itemType) {
            VIDEO_TYPE -> siteApiClient.video(itemId).get()
            COLLECTION_TYPE -> siteApiClient.collection(itemId).get()
            // Tries the local copy first and falls back to the remote fetch on error;
            // singleOrError then fails if the stream emits no item or more than one.
            LIVE_EVENT_TYPE -> siteApiClient.liveEvent(itemId).let { liveEventService ->
                liveEventService.get(VimeoOTTApiClient.FetchPriorityStrategy.LOCAL)
                    .onErrorResumeNext { _: Throwable ->
                        liveEventService.get(VimeoOTTApiClient.FetchPriorityStrategy.REMOTE)
                    }.singleOrError()
            }
            else -> siteApiClient.product(itemId).get()
        }.flatMap { item ->
            Single.just(
                ItemOptionsAdapter(
                    itemContext = ItemContext(item, contextParent),
                    isOnMyListSingle = siteApiClient.isOnMyList(itemId),
                    downloadState = DLManager.getDownloadState(itemId),
                    availableOptions = options,
                    itemSelectedListener = { option ->
                        onOptionSelectedCallback?.invoke(option)
                        dismiss()
                    }
                )
            )
        }

        // The item loads on IO and the result is delivered on the main thread. An error is only
        // logged, which leaves the list without an adapter.
        disposable = loader
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = { args.debugLog("ERROR", it) },
                onSuccess = {
                    view?.findViewById<RecyclerView?>(R.id.preferences_list)?.apply {
                        layoutManager = LinearLayoutManager(context)
                        adapter = it
                    }
                }
            )
    }

    /**
     * Position 0 is the item header and positions 1..n map to availableOptions[position - 1].
     */
    class ItemOptionsAdapter(
        private val itemContext: ItemContext<*>,
        private val isOnMyListSingle: Single<Boolean>,
        private val downloadState: Int,
        private val availableOptions: List<DialogAction<*>>,
        private val isOnlyInPreOrder: Boolean? = false,
        internal val itemSelectedListener: (DialogAction<*>) -> Unit
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * A single subscription shared by every My List binding; each new bind or recycle of that
         * row disposes the previous one.
         */
        private var disposable: Disposable? = null

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return when (viewType) {
                HEADER -> {
                    // The view type is itself a layout resource id, so it is inflated directly;
                    // the header's own options button is hidden.
                    val view = parent.inflate(viewType).apply {
                        findViewById<View>(R.id.collection_item_options).visibility = View.GONE
                    }

                    VHXListItemHolder(view)
                }
                else -> ActionViewHolder(parent.inflate(viewType))
            }
        }

        override fun getItemCount(): Int {
            // For example, 3 options give 4 rows; with no options even the header is left out.
            return when {
                availableOptions.isEmpty() -> 0
                else -> availableOptions.size + 1
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            when (holder) {
                is VHXListItemHolder -> {
                    holder.bind(itemContext)

                    holder.itemView.findViewById<View>(R.id.collection_item_options).visibility = View.GONE
                }
                is ActionViewHolder -> {
                    // Subtracts one to skip the header at position 0.
                    val action = availableOptions[position - 1]

                    // A new listener is made on every bind, so the debounce timer starts again
                    // whenever a row is rebound.
                    holder.itemView.setOnClickListener(DebouncedOnClickListener(
                        targetView = holder.itemView,
                        debounceInterval = TimeUnit.SECONDS.toMillis(1),
                        adapter = this,
                        action = action
                    ))

                    val menuOption = when (action) {
                        is DialogAction.MyList -> {
                            // Drops any earlier membership request so that only the latest binding
                            // can update a row.
                            disposable?.dispose()

                            disposable = isOnMyListSingle
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribeBy(
                                    onError = { debugLog("ERROR", it) },
                                    onSuccess = {
                                        holder.bind(action.getMenuOption(it))

                                        holder.itemView.setOnClickListener(DebouncedOnClickListener(
                                            targetView = holder.itemView,
                                            debounceInterval = TimeUnit.SECONDS.toMillis(1),
                                            adapter = this,
                                            action = action
                                        ))
                                    }
                                )

                            // The tap handler is cleared while loading. Because observeOn posts
                            // the result to the main thread, onSuccess runs after this bind
                            // returns, so it overrides both this null listener and the spinner row
                            // bound below.
                            holder.itemView.setOnClickListener(null)

                            action.getMenuOption(null)
                        }
                        is DialogAction.Share -> action.getMenuOption()
                        is DialogAction.Download -> action.getMenuOption(
                            when (VHXApplication.preferences.isLoggedIn) {
                                true -> downloadState
                                else -> null
                            }
                        )
                        is DialogAction.Remove -> action.getMenuOption(itemContext.item)
                        is DialogAction.SetReminder -> action.getMenuOption()
                    }

                    // For My List this first draws the spinner row; the subscription above redraws
                    // it later.
                    holder.bind(menuOption)
                }
            }
        }

        override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
            super.onViewRecycled(holder)

            // Only recycling the My List row disposes the shared My List subscription.
            if (availableOptions.getOrNull(holder.layoutPosition - 1) is DialogAction.MyList) disposable?.dispose()
        }

        override fun getItemViewType(position: Int): Int {
            return when (position) {
                // Returns layout ids, which onCreateViewHolder inflates directly.
                0 -> HEADER
                else -> OPTION
            }
        }

        companion object {
            private val HEADER = R.layout.collection_item_layout
            private val OPTION = R.layout.dialog_item_options_button
        }
    }

    class ActionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val iconImageView: ImageView = itemView.findViewById(R.id.dialog_item_options_button_icon)
        private val labelTextView: TextView = itemView.findViewById(R.id.dialog_item_options_button_label)
        private val spinnerView: ProgressBar = itemView.findViewById(R.id.dialog_item_spinner)

        fun bind(menuDialogAction: DialogAction.MenuOption) {
            // The SPINNER marker hides the icon and shows the progress bar; any other value hides
            // the bar and shows the icon.
            when (menuDialogAction.iconResourceId) {
                DialogAction.MyList.SPINNER -> {
                    iconImageView.visibility = View.GONE
                    spinnerView.visibility = View.VISIBLE
                }
                else -> {
                    spinnerView.visibility = View.GONE
                    iconImageView.visibility = View.VISIBLE
                    iconImageView.setImageDrawable(when (menuDialogAction.iconResourceId) {
                        // 0 means no icon; any other id is tinted with the theme's
                        // primaryTextColor.
                        0 -> null
                        else -> ThemeManager.getTintedDrawable(
                            context = itemView.context, drawableResId = menuDialogAction.iconResourceId,
                            colorResId = ThemeManager.getAttributeColor(itemView.context, R.attr.primaryTextColor)
                        )
                    })
                }
            }
            labelTextView.text = menuDialogAction.title
        }
    }

    companion object {
        /**
         * Fragment tag passed to show().
         */
        private const val ITEM_OPTIONS_DIALOG_KEY = "ItemOptionsDialog"

        private const val ITEM_ID_ARG_KEY = "ItemOptionsDialog.Item.Id"
        private const val ITEM_TYPE_ARG_KEY = "ItemOptionsDialog.Item.Type"
        private const val CONTEXT_PARENT_KEY = "ItemOptionsDialog.ContextParent"
        private const val OPTIONS_ARG_KEY = "ItemOptionsDialog.Options"

        /**
         * Type codes stored in the arguments and switched on in loadArgs; PURCHASE_TYPE covers
         * every item that is not a video, collection or live event.
         */
        private const val VIDEO_TYPE = 0
        private const val COLLECTION_TYPE = 1
        private const val PURCHASE_TYPE = 2
        private const val LIVE_EVENT_TYPE = 3

        /**
         * Displays a Bottom Sheet Dialog using [RoundedBottomSheetDialogFragment], containing a list of
         * available actions for the [ItemContext.item] specified by [itemContext].
         *
         * @param context The context whose activity hosts the dialog.
         * @param itemContext The [ItemContext] related to the item you want to perform any action on.
         * @param withActions A list of [ItemActionsController.Action] values this bottom
         * sheet should contain. You should only specify these that are available, for example:
         * [ItemActionsController.Action.SET_REMINDER] when rendering a [LiveEvent] item.
         * @param onActionSelectedCallback A callback triggered when the user taps on any option.
         */
        fun showFor(
            context: Context,
            itemContext: ItemContext<*>,
            withActions: List<ItemActionsController.Action>,
            onActionSelectedCallback: (action: ItemActionsController.Action) -> Unit
        ): ItemActionsDialog {
            // The unwrapped item supplies both the stored id and the type code, rather than
            // itemContext.item itself.
            val item = itemContext.item.extractRealItem()
            // The when covers all five controller actions; the order of withActions becomes the
            // row order.
            val renderableActions = withActions.map { action ->
                when (action) {
                    ItemActionsController.Action.MY_LIST -> DialogAction.MyList
                    ItemActionsController.Action.DOWNLOAD -> DialogAction.Download
                    ItemActionsController.Action.SET_REMINDER -> DialogAction.SetReminder
                    ItemActionsController.Action.SHARE -> DialogAction.Share
                    ItemActionsController.Action.REMOVE -> DialogAction.Remove
                }
            }
            // Checked in order; any other item type is stored as PURCHASE_TYPE and loaded as a
            // product.
            val type = when (item) {
                is OttVideo -> VIDEO_TYPE
                is tv.vhx.api.models.collection.Collection -> COLLECTION_TYPE
                is LiveEvent -> LIVE_EVENT_TYPE
                else -> PURCHASE_TYPE
            }

            return ItemActionsDialog().apply {
                arguments = Bundle().apply {
                    putLong(ITEM_ID_ARG_KEY, item.id)

                    // The parent is kept with the arguments so that the header's ItemContext can
                    // be rebuilt in loadArgs.
                    putParcelable(CONTEXT_PARENT_KEY, itemContext.parent)
                    putInt(ITEM_TYPE_ARG_KEY, type)
                    // Only identifiers are stored; fromIdentifier turns them back into
                    // DialogAction objects.
                    putIntArray(OPTIONS_ARG_KEY, renderableActions.map { it.identifier }
                        .toIntArray())
                }

                // Maps each DialogAction back to the matching controller action before handing it
                // to the caller.
                onOptionSelectedCallback = { option ->
                    onActionSelectedCallback(when (option) {
                        DialogAction.MyList -> ItemActionsController.Action.MY_LIST
                        DialogAction.Download -> ItemActionsController.Action.DOWNLOAD
                        DialogAction.Share -> ItemActionsController.Action.SHARE
                        DialogAction.Remove -> ItemActionsController.Action.REMOVE
                        DialogAction.SetReminder -> ItemActionsController.Action.SET_REMINDER
                    })
                }

                (context.asActivity as? AppCompatActivity)?.supportFragmentManager?.let {
                    // Shows only when the context resolves to an AppCompatActivity.
                    show(it, ITEM_OPTIONS_DIALOG_KEY)
                } ?: run {
                    // Otherwise an exception is logged, and the fragment is returned without being
                    // shown.
                    AnalyticsClient.logException(NullPointerException())
                }
            }
        }

        /** The sheet for [itemContext] with the actions unlocked for it, run by [actionsController]. */
        fun showActionsDialog(
            context: Context,
            actionsController: ItemActionsController,
            itemContext: ItemContext<*>
        ): ItemActionsDialog = context.showActionsDialog(actionsController, itemContext)

        /**
         * By default lists the actions getUnlockedActions allows and routes every selection
         * through handleAction, passing the optional onAction and onAccessDenied along.
         */
        fun Context.showActionsDialog(
            itemActionsController: ItemActionsController,
            itemContext: ItemContext<*>,
            withActions: List<ItemActionsController.Action> = ItemActionsController.getUnlockedActions(itemContext),
            onAction: ((action: ItemActionsController.Action) -> Unit)? = null,
            onAccessDenied: ((accessResult: AccessResult.AccessDenied) -> Unit)? = null
        ): ItemActionsDialog {
            return ItemActionsDialog.showFor(
                context = this,
                itemContext = itemContext,
                withActions = withActions,
            ) { action ->
                itemActionsController.handleAction(
                    context = this,
                    action = action,
                    itemContext = itemContext,
                    onAction = onAction,
                    onAccessDenied = onAccessDenied
                )
            }
        }
    }
}

/**
 * Ignores taps on a row that come sooner than debounceInterval after the last accepted tap on the
 * same listener.
 */
internal class DebouncedOnClickListener(
    private val targetView: View,
    private val debounceInterval: Long,
    private val adapter: ItemActionsDialog.ItemOptionsAdapter,
    private val action: ItemActionsDialog.DialogAction<*>
) : View.OnClickListener {
    /**
     * Starts at 0, so the first tap is measured against boot time and passes.
     */
    private var lastClickTime: Long = 0L

    init {
        // Makes the row clickable, which is needed again after onBindViewHolder has cleared the
        // listener.
        targetView.isClickable = true
    }

    override fun onClick(v: View?) {
        // elapsedRealtime counts from boot and does not move with wall-clock changes. With a 1000
        // ms interval, taps at 5000 and 5600 ms leave the second ignored (600 < 1000), and a tap
        // at 6100 ms is accepted (1100 ≥ 1000).
        SystemClock.elapsedRealtime().also { currentClickTime ->
            when {
                (currentClickTime - lastClickTime) >= debounceInterval -> {
                    lastClickTime = currentClickTime

                    adapter.itemSelectedListener(action)
                }
            }
        }
    }
}
