package tv.vhx.controllers

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.annotation.StringRes
import com.google.android.exoplayer2.offline.Download
import com.valrebex.player.ott.models.video.OttVideo
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.plusAssign
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.Screen
import tv.vhx.api.client.remote.AccessApiClient
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.item.extractRealItem
import tv.vhx.api.models.live.LiveEvent
import tv.vhx.controllers.access.AccessController
import tv.vhx.controllers.access.AccessResult
import tv.vhx.extension.asActivity
import tv.vhx.extension.debugLog
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.navigation.NavigationController
import tv.vhx.routing.GateActionRouter
import tv.vhx.ui.item.ItemContext
import tv.vhx.util.download.DLManager

/**
 * Runs the actions of an item's "…" sheet: My List, download, reminder, share and removal from
 * Continue Watching.
 */
class ItemActionsController(
    /** The screen the actions are taken on. */
    val screenProvider: () -> Screen = { Screen.NONE }
) {

    /** The actions still running; [destroy] stops them. */
    private val running = CompositeDisposable()

    enum class Action { MY_LIST, DOWNLOAD, SET_REMINDER, SHARE, REMOVE }

    /**
     * Runs [action] on the item; [onAction] follows once it is done. A download of an item the
     * customer may not watch goes to [onAccessDenied] instead, for the product gate (without one, to the gate).
     */
    fun handleAction(
        context: Context,
        action: Action,
        itemContext: ItemContext<*>,
        onAction: ((Action) -> Unit)?,
        onAccessDenied: ((AccessResult.AccessDenied) -> Unit)?
    ) {
        val siteApiClient = BrandInteractor.siteApiClient
        val item = itemContext.item.extractRealItem()
        when (action) {
            Action.MY_LIST -> siteApiClient.isOnMyList(item.id).flatMap { onMyList ->
                if (onMyList) siteApiClient.removeFromMyList(item.id).toSingleDefault(R.string.general_my_list_removed_message_text)
                else siteApiClient.addToMyList(item.id).toSingleDefault(R.string.general_my_list_added_message_text)
            }.done(action, onAction)
            Action.DOWNLOAD -> running += AccessApiClient.refreshUnlockedProductIds().onErrorReturnItem(emptySet()).subscribe { _ ->
                when (val denied = accessDenied(itemContext)) {
                    null -> {
                        toggleDownload(item.id)
                        onAction?.invoke(action)
                    }
                    else -> onAccessDenied?.invoke(denied) ?: showGate(context, denied)
                }
            }
            Action.SET_REMINDER -> siteApiClient.setReminder(item.id).message(R.string.item_actions_reminder_set_message).done(action, onAction)
            Action.SHARE -> {
                context.startActivity(Intent.createChooser(shareIntent(item), null).apply {
                    if (context !is Activity) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                })
                onAction?.invoke(action)
            }
            Action.REMOVE -> siteApiClient.removeFromContinueWatching(item.id)
                .message(R.string.item_actions_removed_from_continue_watching_message).done(action, onAction)
        }
    }

    private fun Completable.message(@StringRes message: Int): Single<Int> = toSingleDefault(message)

    private fun Single<Int>.done(action: Action, onAction: ((Action) -> Unit)?) {
        running += observeOn(AndroidSchedulers.mainThread()).subscribeBy(
            onSuccess = { message ->
                VHXApplication.showToast(message)
                onAction?.invoke(action)
            },
            onError = {
                debugLog("$action failed", it)
                VHXApplication.showToast(R.string.item_actions_failed_message)
            }
        )
    }

    /** Acts on the video's download as the sheet labels it: stops it while it waits or runs, removes it once done, else starts it. */
    private fun toggleDownload(videoId: Long) {
        running += Single.fromCallable { DLManager.getDownloadState(videoId) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy { state ->
                when (state) {
                    Download.STATE_QUEUED, Download.STATE_DOWNLOADING, Download.STATE_RESTARTING -> DLManager.stop(videoId)
                    Download.STATE_COMPLETED -> DLManager.remove(videoId)
                    else -> DLManager.download(videoId)
                }
            }
    }

    /** A denial the screen doesn't handle itself leads to the gate that lifts it, as from search. */
    private fun showGate(context: Context, denied: AccessResult.AccessDenied) {
        val navigator = context.asActivity as? NavigationController ?: return
        running += GateActionRouter(screenProvider()).getTargetFor(denied)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(onSuccess = navigator::navigateTo, onError = { debugLog("No gate for $denied", it) })
    }

    /** Stops the actions still running, e.g. when their screen goes. */
    fun destroy() = running.clear()

    /** The denial for a video the customer may not watch (no subscription or purchase unlocks it); else null. */
    private fun accessDenied(itemContext: ItemContext<*>): AccessResult.AccessDenied? {
        val video = itemContext.item.extractRealItem() as? OttVideo ?: return null
        if (AccessController.canWatch(ItemContext(video, itemContext.parent))) return null
        return AccessResult.AccessDenied.RequiresProduct(itemContext, video.productIds.orEmpty())
    }

    private fun shareIntent(item: com.valrebex.player.ott.models.Item): Intent {
        val path = when (item) {
            is OttVideo -> "videos"
            is Collection -> "collections"
            is LiveEvent -> "live_events"
            else -> "products"
        }
        val url = "${VHXApplication.getString(R.string.branded_site_url).trimEnd('/')}/$path/${item.id}"
        return Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, item.title)
            .putExtra(Intent.EXTRA_TEXT, listOfNotNull(item.title, url).joinToString("\n"))
    }

    companion object {
        /** The id of the Continue Watching row, the parent its items are shown under. */
        const val CONTINUE_WATCHING_ID = -1L

        /**
         * The actions the sheet offers for the item: My List, downloads, reminders and Continue
         * Watching belong to a signed-in customer; products aren't put on My List; a reminder is
         * for an event still to start; removal is for an item of the Continue Watching row.
         */
        fun getUnlockedActions(itemContext: ItemContext<*>): List<Action> {
            val signedIn = VHXApplication.preferences.isLoggedIn
            return when (val item = itemContext.item.extractRealItem()) {
                is OttVideo -> listOfNotNull(
                    Action.MY_LIST.takeIf { signedIn },
                    Action.DOWNLOAD.takeIf { signedIn },
                    Action.SHARE,
                    Action.REMOVE.takeIf { signedIn && itemContext.parent?.id == CONTINUE_WATCHING_ID }
                )
                is Collection -> listOfNotNull(Action.MY_LIST.takeIf { signedIn }, Action.SHARE)
                is LiveEvent -> listOfNotNull(Action.SET_REMINDER.takeIf { signedIn && item.isUpcoming }, Action.SHARE)
                else -> listOf(Action.SHARE)
            }
        }
    }
}
