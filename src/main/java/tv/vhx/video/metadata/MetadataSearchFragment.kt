/*
 * Searches the listing API for the items that share one piece of metadata with a given item,
 * narrowed to that item when it is a collection, and lists the hits. The search starts in onCreate
 * and writes its answer into the results StateFlow, so it does not wait for the view.
 * onViewCreated collects that flow into ResultsAdapter and the empty view while the view is
 * started. Picking a row opens the item through ItemRouter, and picking its options shows the
 * actions dialog.
 */
package tv.vhx.video.metadata

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.valrebex.player.ott.models.Item
import com.valrebex.player.ott.models.video.metadata.SearchableMetadata
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import tv.vhx.BaseFragment
import tv.vhx.R
import tv.vhx.api.analytics.AnalyticsItemType
import tv.vhx.api.analytics.Screen
import tv.vhx.collection.viewholders.VHXListItemHolder
import tv.vhx.controllers.ItemActionsController
import tv.vhx.extension.debugLog
import tv.vhx.routing.ItemRouter
import tv.vhx.ui.ItemActionsDialog.Companion.showActionsDialog
import tv.vhx.ui.item.ItemContext
import tv.vhx.ui.item.listing.fetchListedItems

/**
 * The items that share a piece of metadata (a genre, a cast member…) with the item shown; within
 * that item when it is a collection. Shown over the item's screen; a tap opens the item found.
 */
class MetadataSearchFragment : BaseFragment() {

    /** What the search found; null until it answers. */
    private val results = MutableStateFlow<List<Item>?>(null)
    /**
     * Null until the first search; after that it stays set even once that search has finished.
     */
    private var search: Disposable? = null
    private val itemActionsController = ItemActionsController()
    private val itemRouter = ItemRouter(Screen.SEARCH)

    /**
     * Read from the arguments on each access; it throws unless newInstance, or any other code,
     * stored a SearchableMetadata under METADATA.
     */
    private val metadata: SearchableMetadata
        get() = requireArguments().getSerializable(METADATA) as SearchableMetadata

    /** Starts the search, unless it runs already; the results wait for the view. */
    fun startObserving() {
        if (search == null) search()
    }

    /** Searches again when the last search found nothing (or failed). */
    fun refreshIfEmpty() {
        // Results are null while no answer has come, so a call during a running search disposes it
        // and starts over.
        if (results.value.isNullOrEmpty()) search()
    }

    private fun search() {
        // Drops the previous subscription so that only the latest search writes results.
        search?.dispose()
        val arguments = requireArguments()
        // For example, a type "genre" with the value "drama" gives
        // /search/metadata?type=genre&value=drama, and a collection with id 42 appends
        // &collection_id=42.
        val path = Uri.Builder().path("/search/metadata")
            .appendQueryParameter("type", metadata.type)
            .appendQueryParameter("value", metadata.value)
            .apply {
                // newInstance stores the type's enum name, so the plain string comparison matches
                // it.
                if (arguments.getString(ITEM_TYPE) == AnalyticsItemType.Collection.name) {
                    appendQueryParameter("collection_id", arguments.getLong(ITEM_ID).toString())
                }
            }.build().toString()
        search = fetchListedItems(path)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ results.value = it.items }, {
                debugLog("Metadata search failed", it)
                // A failure counts as an empty answer: the empty view shows, and refreshIfEmpty
                // will search again.
                results.value = emptyList()
            })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The results are held in a StateFlow, so an answer that arrives before the view exists is
        // kept.
        startObserving()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_metadata_search, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView>(R.id.metadata_search_title).text = metadata.value
        val empty = view.findViewById<View>(R.id.metadata_search_empty)
        val adapter = ResultsAdapter(::onItemAction)
        view.findViewById<RecyclerView>(R.id.metadata_search_list).apply {
            layoutManager = LinearLayoutManager(context)
            this.adapter = adapter
        }
        viewLifecycleOwner.lifecycleScope.launch {
            // Collects only while the view is started; a StateFlow hands the current value to each
            // new collector, so a recreated view shows the results without a new search.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                results.collect { items ->
                    adapter.items = items.orEmpty()
                    // Stays hidden while the answer is still null, and shows only for an empty
                    // answer.
                    empty.visibility = if (items?.isEmpty() == true) View.VISIBLE else View.GONE
                }
            }
        }
    }

    /**
     * homeActivity or context is null when the fragment is detached, and then the tap does
     * nothing.
     */
    private fun onItemAction(action: VHXListItemHolder.ListItemAction) {
        when (action) {
            is VHXListItemHolder.ListItemAction.Selected -> homeActivity?.navigateTo(itemRouter.getTargetFor(action.itemContext))
            is VHXListItemHolder.ListItemAction.OptionsSelected -> context?.showActionsDialog(itemActionsController, action.itemContext)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposed here, not when the view is destroyed, because the search belongs to the
        // fragment and outlives its views.
        search?.dispose()
        itemActionsController.destroy()
    }

    private class ResultsAdapter(
        private val onAction: (VHXListItemHolder.ListItemAction) -> Unit
    ) : RecyclerView.Adapter<VHXListItemHolder>() {
        var items: List<Item> = emptyList()
            set(value) {
                field = value
                // Each new answer replaces the whole list and rebinds every row.
                notifyDataSetChanged()
            }

        override fun getItemCount() = items.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            VHXListItemHolder(LayoutInflater.from(parent.context).inflate(R.layout.collection_item_layout, parent, false))

        override fun onBindViewHolder(holder: VHXListItemHolder, position: Int) =
            holder.bind(ItemContext(items[position]), onAction)
    }

    companion object {
        private const val METADATA = "MetadataSearchFragment.Metadata"
        private const val ITEM_ID = "MetadataSearchFragment.Item.Id"
        private const val ITEM_TYPE = "MetadataSearchFragment.Item.Type"

        /** Searches by [metadata] of the item [itemId] of [itemType]. */
        fun newInstance(metadata: SearchableMetadata, itemId: Long, itemType: AnalyticsItemType) = MetadataSearchFragment().apply {
            // The type is stored by name, which search compares against.
            arguments = bundleOf(METADATA to metadata, ITEM_ID to itemId, ITEM_TYPE to itemType.name)
        }
    }
}
