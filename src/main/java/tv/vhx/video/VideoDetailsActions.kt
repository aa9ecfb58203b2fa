package tv.vhx.video

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import android.app.Dialog
import android.os.Bundle
import androidx.core.os.bundleOf
import com.valrebex.player.ott.models.video.OttVideo
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import java.text.NumberFormat
import java.util.Currency
import kotlinx.coroutines.rx2.await
import kotlinx.coroutines.tasks.await
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.Screen
import tv.vhx.api.models.live.LiveEngagementFirebaseProvider
import tv.vhx.api.models.product.OTTProduct
import tv.vhx.api.models.product.ProductType
import tv.vhx.api.models.product.type
import tv.vhx.api.models.video.Video
import tv.vhx.api.models.video.comment.Comment
import tv.vhx.controllers.ItemActionsController
import tv.vhx.controllers.access.AccessResult
import tv.vhx.home.HomeActivity
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.routing.GateActionRouter
import tv.vhx.ui.item.ItemContext
import tv.vhx.ui.item.ItemDetailsView
import tv.vhx.ui.item.action.CallToAction

/** Removes a live chat message (one with a Firebase key) or a video's comment the customer wrote, then refreshes its list. */
suspend fun deleteCommentFromOptions(fragment: VideoDetailsFragment, comment: Comment) {
    if (comment.key != null) {
        runCatching { LiveEngagementFirebaseProvider.FirebaseLiveChat.deleteChat(comment)?.await() }
        fragment.liveChatPagingAdapter?.refresh()
    } else {
        val videoId = fragment.model.videoContext.value?.item?.id ?: return
        runCatching { BrandInteractor.siteApiClient.video(videoId).deleteComment(comment.id).await() }
        fragment.commentsPagingAdapter?.refresh()
    }
}

/** What picking an option of an up-next item does once the item-actions sheet ran it: the list is redrawn. */
fun onPlaylistOptionSelected(uiActions: VideoDetailsUiActions): (ItemActionsController.Action) -> Unit = { _ ->
    (uiActions as? VideoDetailsViewModel.UiActions)?.expand(animate = false)
}

/** Hands each details header state to the screen's details adapter. */
fun itemDetailsViewStateCollector(fragment: VideoDetailsFragment): suspend (ItemDetailsView.State?) -> Unit = { state ->
    state?.let { fragment.submitItemDetailsState(it) }
}

/** Opens the next video from a call-to-action. */
object WatchNowHandler {
    fun runAction(parent: Fragment, action: CallToAction.WatchNext) {
        (parent as? VideoDetailsFragment)?.model?.navigateToTarget(action)
    }
}

/** Adds to an access result what its dialog shows: the products that unlock the video, with their names and prices. */
class ContextDecorator {
    /** Looks the products up, blocking: called off the main thread. Without them the result shows as it is. */
    @Suppress("UNUSED_PARAMETER")
    fun resolveAccessResultViews(parentId: Long?, accessResult: AccessResult.AccessDenied): AccessResult.AccessDenied =
        if (accessResult is AccessResult.AccessDenied.RequiresPurchase) {
            accessResult.copy(products = products(accessResult.videoContext.item).blockingGet())
        } else {
            accessResult
        }

    /** The video's products (subscription plans and titles sold on their own), from the API; none when they can't be had. */
    fun products(video: OttVideo): Single<List<OTTProduct>> = Observable.fromIterable(video.productIds.orEmpty())
        .concatMapSingle { BrandInteractor.siteApiClient.product(it).get() }
        .toList()
        .onErrorReturnItem(emptyList())
}

/**
 * The purchase prompt for a video the customer may not watch: what unlocks it, with the prices. Its
 * button goes on as a denial does elsewhere: signing in or subscribing at the gate, or buying the
 * title on the brand's site.
 */
class AccessDeniedFragmentDialog : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        val buy = args.getBoolean(BUY)
        val message = getString(if (buy) R.string.video_details_purchase_message else R.string.video_details_subscribe_message, args.getString(TITLE).orEmpty())
        return AlertDialog.Builder(requireContext())
            .setTitle(if (buy) R.string.video_details_purchase_title else R.string.video_details_subscribe_title)
            .setMessage((listOf(message) + args.getStringArrayList(PRODUCTS).orEmpty()).joinToString("\n"))
            .setPositiveButton(if (buy) R.string.video_details_buy else R.string.subscription_subscribe_button) { _, _ -> unlock(args) }
            .setNegativeButton(R.string.video_details_close, null)
            .create()
    }

    private fun unlock(args: Bundle) {
        val home = activity as? HomeActivity ?: return
        val denied = AccessResult.AccessDenied.RequiresProduct(ItemContext(Video(args.getLong(VIDEO_ID))), args.getLongArray(PRODUCT_IDS)!!.toList())
        GateActionRouter(Screen.VIDEO_MOBILE).getTargetFor(denied)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ home.navigateTo(it) }, { VHXApplication.showToast(R.string.general_errors_connection_issue_message_error) })
    }

    companion object {
        const val TAG = "tv.vhx.video.AccessDeniedFragmentDialog"
        private const val TITLE = "title"
        private const val VIDEO_ID = "videoId"
        private const val BUY = "buy"
        private const val PRODUCTS = "products"
        private const val PRODUCT_IDS = "productIds"

        fun create(accessDenied: AccessResult.AccessDenied) = AccessDeniedFragmentDialog().apply {
            val purchase = accessDenied as? AccessResult.AccessDenied.RequiresPurchase
            val products = purchase?.products.orEmpty()
            arguments = bundleOf(
                TITLE to purchase?.videoContext?.item?.title,
                VIDEO_ID to purchase?.videoContext?.item?.id,
                // As the gate tells them apart: titles sold on their own are bought, else a plan is subscribed to.
                BUY to (products.isNotEmpty() && products.all { it.type == ProductType.TVOD }),
                PRODUCTS to ArrayList(products.map { product -> listOfNotNull(product.title, product.formattedPrice).joinToString(": ") }),
                PRODUCT_IDS to products.map { it.id }.toLongArray()
            )
        }

        private val OTTProduct.formattedPrice: String?
            get() = price?.let { price ->
                val code = currency
                NumberFormat.getCurrencyInstance().apply { code?.let { currency = Currency.getInstance(it) } }.format(price)
            }
    }
}
