/*
 * Lists a library tab's items in a plain RecyclerView. Each subclass supplies load(): onResume
 * subscribes to it and onPause disposes it, so a page fetches again every time it comes back on
 * screen. Each result replaces the adapter's whole list and toggles the empty message that
 * listView builds. Tapping a row asks ItemRouter, for the parent fragment's screen, where the item
 * opens, and hands that target to the home activity. MyListFragment reads the site's list only
 * while signed in; PurchasesFragment keeps the TVOD entries of the first purchases page.
 */
package tv.vhx.lists

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.valrebex.player.ott.models.Item
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import tv.vhx.BaseFragment
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.Screen
import tv.vhx.api.models.product.ProductType
import tv.vhx.api.models.product.type
import tv.vhx.collection.viewholders.VHXListItemHolder
import tv.vhx.controllers.UserController
import tv.vhx.extension.debugLog
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.routing.ItemRouter
import tv.vhx.ui.item.ItemContext

/**
 * A library page: the signed-in customer's items in rows, loaded again each time the page resumes,
 * or [emptyMessage] when there are none.
 */
abstract class ItemListFragment(@StringRes private val emptyMessage: Int) : BaseFragment() {

    /**
     * When homeActivity is null the tap is dropped. The screen is the parent fragment's, since
     * these pages are the library fragment's children; without a BaseFragment parent it falls back
     * to Screen.NONE.
     */
    private val adapter = ItemsAdapter { itemContext ->
        // A row opens its item as search and the collection screen do.
        homeActivity?.navigateTo(ItemRouter((parentFragment as? BaseFragment)?.screen ?: Screen.NONE).getTargetFor(itemContext))
    }
    /**
     * The running load, kept so that onPause can dispose it.
     */
    private var loading: Disposable? = null

    /** The customer's items; none while signed out. */
    protected abstract fun load(): Single<List<Item>>

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        listView(inflater, emptyMessage, adapter)

    override fun onResume() {
        super.onResume()
        // observeOn moves the result to the main thread because the handler touches the adapter
        // and the view; each resume starts a new subscription.
        loading = load().observeOn(AndroidSchedulers.mainThread()).subscribeBy(
            onSuccess = { items ->
                adapter.items = items
                requireView().findViewById<View>(R.id.library_list_empty).visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
            },
            onError = { debugLog("Library list failed", it) }
        )
    }

    override fun onPause() {
        // Disposed before super, so a load still running when the page leaves the screen never
        // reaches its view.
        loading?.dispose()
        super.onPause()
    }

    private class ItemsAdapter(private val onSelected: (ItemContext<*>) -> Unit) : RecyclerView.Adapter<VHXListItemHolder>() {
        var items: List<Item> = emptyList()
            set(value) {
                field = value
                // Lists are replaced whole, so every row is rebound rather than diffed.
                notifyDataSetChanged()
            }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            VHXListItemHolder(LayoutInflater.from(parent.context).inflate(R.layout.collection_item_layout, parent, false)).apply {
                // The options button is hidden on every row of these lists.
                itemView.findViewById<View>(R.id.collection_item_options).visibility = View.GONE
            }

        /**
         * Each item is wrapped with no parent context; the tap hands on the holder's context to
         * the router.
         */
        override fun onBindViewHolder(holder: VHXListItemHolder, position: Int) =
            holder.bind(ItemContext(items[position], null)) { onSelected(it.itemContext) }

        override fun getItemCount() = items.size
    }
}

/** A list page's view: the rows, with [emptyMessage] over them while there are none. */
internal fun listView(inflater: LayoutInflater, @StringRes emptyMessage: Int, adapter: RecyclerView.Adapter<*>): View =
    FrameLayout(inflater.context).apply {
        addView(RecyclerView(context).apply {
            id = R.id.library_list
            layoutManager = LinearLayoutManager(context)
            this.adapter = adapter
        })
        // Added after the RecyclerView, so the message is drawn over the rows; callers find both
        // views by these ids.
        addView(TextView(context).apply {
            id = R.id.library_list_empty
            setText(emptyMessage)
            gravity = Gravity.CENTER
            setPadding(48, 48, 48, 48)
            // Hidden until a load reports no items.
            visibility = View.GONE
        }, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
    }

/** My list: what the customer put on it. */
class MyListFragment : ItemListFragment(R.string.library_my_list_empty) {
    /**
     * Signed out, it gives an empty list without calling the API, so the empty message shows.
     */
    override fun load(): Single<List<Item>> =
        if (VHXApplication.preferences.isLoggedIn) BrandInteractor.siteApiClient.myList() else Single.just(emptyList())
}

/** Purchases: the titles the customer bought (TVOD), which the tab counts; a subscription plan isn't one. */
class PurchasesFragment : ItemListFragment(R.string.library_purchases_empty) {
    /**
     * Reads page 1 of the purchases only; without a purchases manager the page shows empty.
     */
    override fun load(): Single<List<Item>> =
        UserController.getPurchasesManager()?.items(1)?.map<List<Item>> { page -> page.items.filter { it.type == ProductType.TVOD } }
            ?: Single.just(emptyList())
}
