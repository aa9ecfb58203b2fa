/*
 * Renders one featured item in a browse row: it picks a full-takeover or standard thumbnail, loads
 * it with Glide, may attach a Compose trailer player, and sets the buttons according to the item's
 * type and live status. bind clears the holder when there is no item, chooses the image target,
 * sets up the player for takeover items, hands off to the bindVideo, bindCollection, bindProduct
 * or bindLiveEvent helper, and then sets up the My List button. Shared state ties these steps
 * together. The thumbLoaded flag is set by the Glide listener and read by the player's start
 * state. The player is created in setupPlayer, driven by requestPlayTrailer and
 * requestPauseTrailer, and released in clear. The disposables hold the My List subscriptions until
 * clear.
 */
package tv.vhx.browse

import android.content.res.Configuration
import android.view.View
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.core.view.isVisible
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade
import com.google.android.exoplayer2.Player
import com.valrebex.player.ott.models.Item
import com.valrebex.player.ott.models.video.LiveStatus
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import kotlin.Pair
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.Screen
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.collection.getFormattedSubtitle
import tv.vhx.api.models.item.getDescriptionPlainText
import tv.vhx.api.models.item.getFeaturedPreview16by14VideoId
import tv.vhx.api.models.item.getFeaturedPreview2by3VideoId
import tv.vhx.api.models.item.getFeaturedVerticalThumbnailOrBlank
import tv.vhx.api.models.item.getFullTakeoverThumbnail
import tv.vhx.api.models.item.getListThumbnailOrBlank
import tv.vhx.api.models.live.LiveEvent
import tv.vhx.api.models.live.LiveInfo
import tv.vhx.api.models.live.getLiveInfo
import tv.vhx.api.models.product.OTTProduct
import tv.vhx.api.models.video.Video
import tv.vhx.collection.viewholders.ClearableItemViewHolder
import tv.vhx.controllers.UserController
import tv.vhx.databinding.BrowseFeaturedItemBinding
import tv.vhx.ui.item.ItemContext
import tv.vhx.ui.label.getFormattedCount
import tv.vhx.ui.live.ThumbLiveBadgeState
import tv.vhx.ui.live.toLiveBadgeViewState
import tv.vhx.util.Device
import tv.vhx.util.imaging.loadImage

// layout modifier flags
private const val HAS_FEATURED_TAKEOVER = AbstractCategoryRowAdapter.MODIFIER_RATIO_VERTICAL
/**
 * Both flags are tested with AbstractCategoryRowAdapter.has. The init block tests them against
 * layoutModifiers, and bind and setupPlayer test HAS_FEATURED_TAKEOVER against itemViewType, so
 * the view type carries the same bits.
 */
private const val CLIP_PARENT = AbstractCategoryRowAdapter.MODIFIER_STYLE_FEATURED_CARD

/**
 * Each callback receives absoluteAdapterPosition. It is read when the click happens, not when the
 * holder is bound, so it stays correct after the adapter shifts items.
 */
class FeaturedCategoryRowItemViewHolder(
    val binding: BrowseFeaturedItemBinding,
    layoutModifiers: Int,
    onActionListener: (position: Int, playFullTakeover: Boolean) -> Unit,
    onScheduleEvent: (position: Int) -> Unit,
    onWatchTrailer: (position: Int) -> Unit
) : ClearableItemViewHolder(binding.root) {

    /**
     * Holds the delayed start of the trailer. It is cancelled by every bind, clear, play request
     * and pause request, so at most one pending start exists.
     */
    private var playTrailerJob: Job? = null
    /**
     * Set only by setupPlayer and stays null when the item has no trailer. requestPlayTrailer and
     * requestPauseTrailer do nothing while it is null, and clear releases it.
     */
    private var player: Player? = null

    private val disposables = CompositeDisposable()
    /**
     * Runs on the main dispatcher, so the delayed play() call happens on the UI thread.
     */
    private var coroutineScope = CoroutineScope(Dispatchers.Main)

    /**
     * Compose state, so the trailer composable sees the change when the thumbnail finishes. Once
     * true it stays true until clear resets it.
     */
    private var thumbLoaded: Boolean by mutableStateOf(false)

    /**
     * Evaluated on every access, so a rotation between binds is picked up on the next bind.
     */
    private val isTabletOnPortrait: Boolean
        get() = Device.type == Device.Type.TABLET && Device.orientation == Configuration.ORIENTATION_PORTRAIT

    /**
     * Layout modifiers are applied once here, at construction, and are not re-read on later binds.
     */
    init {
        // Item Modifiers
        if (AbstractCategoryRowAdapter.has(layoutModifiers, CLIP_PARENT)) {
            // The corner radius is only set when the featured-card style bit is present, so other
            // styles keep the card's default radius.
            val radius = itemView.context.resources.getDimensionPixelSize(R.dimen.browse_card_corner_radius)
            binding.card.radius = radius.toFloat()
        }

        // Category Modifiers
        if (AbstractCategoryRowAdapter.has(layoutModifiers, HAS_FEATURED_TAKEOVER)) {
            // The binding property is nullable, so this layout variant may lack the root
            // ConstraintLayout, and then the ratio is left alone.
            binding.rootConstraintLayout?.let {
                FeaturedCategoryRowAdapter.applyFeaturedRatioModifier(it, binding.fullTakeover, HAS_FEATURED_TAKEOVER)
            }
        }
        if (AbstractCategoryRowAdapter.has(layoutModifiers, CLIP_PARENT)) {
            val horizontalPadding = itemView.resources.getDimensionPixelSize(R.dimen.browse_featured_category_horizontal_padding)
            val screenWidth = itemView.resources.displayMetrics.widthPixels

            binding.root.layoutParams = binding.root.layoutParams.apply {
                // The card is as wide as the screen minus padding on both sides. For example, a
                // 1080 px screen with 24 px padding gives 1080 - 48 = 1032 px.
                width = screenWidth - horizontalPadding * 2
            }
        }

        // A click on the whole card never asks for full-takeover playback. Only the fullTakeover
        // view passes true.
        itemView.setOnClickListener(
            OnClickDefault(itemView, onInvoke = { onActionListener(absoluteAdapterPosition, false) })
        )
        binding.fullTakeover.setOnClickListener(OnClickDefault(binding.fullTakeover, onInvoke = { onActionListener(absoluteAdapterPosition, true) }))
        binding.detailsButton.setOnClickListener(OnClickDefault(binding.detailsButton, onInvoke = { onActionListener(absoluteAdapterPosition, false) }))
        binding.watchNowButton.setOnClickListener(OnClickDefault(binding.watchNowButton, onInvoke = { onActionListener(absoluteAdapterPosition, false) }))
        binding.scheduleEventButton.setOnClickListener(OnClickDefault(binding.scheduleEventButton, onInvoke = { onScheduleEvent(absoluteAdapterPosition) }))
        binding.watchTrailerButton.setOnClickListener(OnClickDefault(binding.watchTrailerButton, onInvoke = { onWatchTrailer(absoluteAdapterPosition) }))
    }

    private fun bindProduct(item: OTTProduct) {
        binding.browseCellSubtitle.apply {
            text = getFormattedCount(item)
            // A blank subtitle is hidden only on tablets. On phones it stays VISIBLE, even when
            // empty.
            visibility = if (text.isBlank() && Device.type == Device.Type.TABLET) View.GONE else View.VISIBLE
        }

        binding.browseCellDescription?.apply {
            text = item.getDescriptionPlainText()
            visibility = if (!text.isNullOrBlank() && !isTabletOnPortrait) {
                View.VISIBLE
            } else {
                View.GONE
            }
        }

        binding.myListButton.visibility = View.GONE
        binding.watchNowButton.visibility = View.VISIBLE
        // The trailer button shows only for a positive id, so null, zero and negative ids all hide
        // it.
        binding.watchTrailerButton.visibility = if (item.trailerVideoId == null || item.trailerVideoId!! <= 0) View.GONE else View.VISIBLE
    }

    private fun bindCollection(item: Collection) {
        binding.browseCellSubtitle.apply {
            text = getFormattedSubtitle(item)
            visibility = if (text.isBlank() && Device.type == Device.Type.TABLET) View.GONE else View.VISIBLE
        }

        binding.browseCellDescription?.apply {
            text = getFormattedSubtitle(item)
            visibility = if (!text.isNullOrBlank() && !isTabletOnPortrait) {
                View.VISIBLE
            } else {
                View.GONE
            }
        }

        // Collections decide the trailer button only by whether trailerId is null. They do not
        // check its value.
        if (item.trailerId == null) {
            binding.watchTrailerButton.visibility = View.GONE
        } else {
            binding.watchTrailerButton.visibility = View.VISIBLE
        }

        binding.watchNowButton.apply {
            visibility = View.VISIBLE
            setText(R.string.browse_featured_watch_now_button)
        }

        // Collections never show live or scheduling controls, so these are reset here in case a
        // recycled holder last showed a live item.
        binding.liveBadgeView.visibility = View.GONE
        binding.scheduleEventButton.visibility = View.GONE
        binding.detailsButton.visibility = View.GONE
    }

    /**
     * The live badge is always shown first. The status branch may then replace its state and
     * decides which one of watch, details or schedule applies.
     */
    private fun setupLiveInfo(liveInfo: LiveInfo) {
        binding.liveBadgeView.apply {
            visibility = View.VISIBLE
            state = liveInfo.toLiveBadgeViewState(true)
        }

        when (liveInfo.status) {
            LiveStatus.STARTED -> {
                binding.watchNowButton.apply {
                    visibility = View.VISIBLE
                    setText(R.string.browse_featured_watch_live_button)
                }
                binding.scheduleEventButton.visibility = View.GONE
                binding.detailsButton.visibility = View.GONE
            }
            LiveStatus.ENDED -> {
                // If the context is missing, the offline badge gets empty text rather than
                // failing.
                val eventEndedText = itemView.context?.getString(R.string.video_player_live_event_ended_text).orEmpty()
                binding.liveBadgeView.state = ThumbLiveBadgeState.Offline(eventEndedText)
                binding.watchNowButton.apply {
                    visibility = View.VISIBLE
                    setText(R.string.browse_featured_watch_now_button)
                }
                binding.detailsButton.visibility = View.GONE
                binding.scheduleEventButton.visibility = View.GONE
            }
            LiveStatus.DISCONNECTED -> {
                binding.detailsButton.visibility = View.VISIBLE
                binding.watchNowButton.visibility = View.GONE
                binding.scheduleEventButton.visibility = View.GONE
            }
            else -> {
                // Covers every other status. With a schedule date only the schedule button shows,
                // and without one only the details button shows.
                binding.detailsButton.visibility = if (liveInfo.scheduleDate == null) View.VISIBLE else View.GONE
                binding.scheduleEventButton.visibility = if (liveInfo.scheduleDate != null) View.VISIBLE else View.GONE
                binding.watchNowButton.visibility = View.GONE
            }
        }
    }

    private fun bindVideo(item: Video) {
        // The video branch always hides the subtitle. Only the description carries text for
        // videos.
        binding.browseCellSubtitle.visibility = View.GONE

        binding.browseCellDescription?.apply {
            text = item.shortDescription
            visibility = if (!text.isNullOrBlank() && !isTabletOnPortrait) {
                View.VISIBLE
            } else {
                View.GONE
            }
        }

        // Videos without live info fall back to a plain Watch Now button, and every live control
        // is hidden.
        val videoLiveInfo = getLiveInfo(item)

        if (videoLiveInfo != null) {
            setupLiveInfo(videoLiveInfo)
        } else {
            binding.watchNowButton.apply {
                visibility = View.VISIBLE
                setText(R.string.browse_featured_watch_now_button)
            }
            binding.scheduleEventButton.visibility = View.GONE
            binding.detailsButton.visibility = View.GONE
            binding.liveBadgeView.visibility = View.GONE
        }

        // The trailer button is always hidden for videos and live events, whatever bind set
        // before.
        binding.watchTrailerButton.visibility = View.GONE
    }

    private fun bindLiveEvent(liveEvent: LiveEvent) {
        binding.browseCellSubtitle.let {
            // The subtitle has three cases. On a phone with a non-blank short description, it
            // shows that description. Otherwise, if the event has ENDED, it shows the live info's
            // description. Otherwise it is null and hidden. For example, a tablet showing an ended
            // event shows the live info description.
            val subtitle = if (Device.type == Device.Type.PHONE && !liveEvent.shortDescription.isNullOrBlank()) {
                liveEvent.shortDescription

            } else if (getLiveInfo(liveEvent)?.status == LiveStatus.ENDED) {
                getLiveInfo(liveEvent)?.description
            } else {
                null
            }
            it.text = subtitle
            it.visibility = if (!it.text.isNullOrBlank()) {
                View.VISIBLE
            } else {
                View.GONE
            }
        }

        binding.browseCellDescription?.apply {
            text = liveEvent.shortDescription
            visibility = if (!text.isNullOrBlank() && !isTabletOnPortrait) {
                View.VISIBLE
            } else {
                View.GONE
            }
        }

        // setupLiveInfo runs only when live info exists. Otherwise the buttons are not changed in
        // this method.
        val eventLiveInfo = getLiveInfo(liveEvent)

        if (eventLiveInfo != null) {
            setupLiveInfo(eventLiveInfo)
        }

        binding.watchTrailerButton.visibility = View.GONE
    }

    /**
     * autoStartTrailer controls both whether the composed player should play and whether it shows
     * a loading state.
     */
    fun bind(itemContext: ItemContext<Item>?, autoStartTrailer: Boolean) {
        // Stops a delayed start queued for the item this recycled holder showed before.
        playTrailerJob?.cancel()

        val item = itemContext?.item
        // A null context or a null item both reset the holder through clear instead of binding
        // partial data.
        if (itemContext == null || item == null) {
            clear()
            return
        }

        binding.browseCellTitle.text = item.title

        // The first match wins. A phone with the vertical-ratio modifier puts the vertical
        // thumbnail into fullTakeover. Otherwise an item with a takeover thumbnail puts it into
        // fullTakeover. Otherwise the list thumbnail goes into browseCellThumbnail.
        val (target, imageUrl) = when {
            // thumbnail restriction by phone?
            Device.isPhone() && AbstractCategoryRowAdapter.has(itemViewType, HAS_FEATURED_TAKEOVER) -> {
                Pair(binding.fullTakeover, item.getFeaturedVerticalThumbnailOrBlank())
            }

            // item contains a full takeover thumbnail?
            item.getFullTakeoverThumbnail() != null -> {
                Pair(binding.fullTakeover, item.getFullTakeoverThumbnail())
            }

            // fallback to standard thumbnail
            else -> {
                Pair(binding.browseCellThumbnail, item.getListThumbnailOrBlank())
            }
        }

        // The application context is used for the load. The listener sets thumbLoaded only when
        // the reported model equals this bind's imageUrl, so a late result for an earlier URL does
        // not count.
        Glide.with(target.context.applicationContext)
            .load(imageUrl)
            .placeholder(R.drawable.black_placeholder)
            .transition(withCrossFade())
            .addListener(
                OnFinishedRequestListener { model ->
                    thumbLoaded = thumbLoaded || model == imageUrl
                }
            )
            .into(target)

        // enable and disable full takeover, when necessary
        val isFullTakeover = binding.fullTakeover === target
        // fullTakeover is visible exactly when it was chosen as the image target, and hidden
        // otherwise.
        binding.fullTakeover.isVisible = isFullTakeover

        if (isFullTakeover) {
            // Tablets get no preview. The vertical-ratio modifier selects the 2by3 preview id, and
            // every other case selects the 16by14 id. A null id means no player is set up.
            val trailerVideoId = when {
                Device.isTablet() -> {
                    // no trailer preview on tablets
                    null
                }
                AbstractCategoryRowAdapter.has(itemViewType, HAS_FEATURED_TAKEOVER) -> {
                    item.getFeaturedPreview2by3VideoId()
                }
                else -> {
                    item.getFeaturedPreview16by14VideoId()
                }
            }
            if (trailerVideoId != null) {
                // thumbLoaded is passed as a lambda that reads the property, so the player sees a
                // thumbnail that finishes after this call.
                setupPlayer(
                    featuredTrailerId = trailerVideoId,
                    thumbLoaded = { thumbLoaded },
                    autoStartTrailer = autoStartTrailer
                )
            }
        }

        // bind type-specific fields
        when (val boundItem = itemContext.item) {
            is Video -> bindVideo(boundItem)
            is Collection -> bindCollection(boundItem)
            is OTTProduct -> bindProduct(boundItem)
            is LiveEvent -> bindLiveEvent(boundItem)
        }

        // This runs after the type-specific bind because the next check reads the My List
        // visibility it sets. On non-tablets, a visible trailer button is hidden whenever the My
        // List button is shown.
        setupMyListButton(itemContext)
        if (binding.watchTrailerButton.isVisible && !Device.isTablet()) {
            binding.watchTrailerButton.isVisible = !binding.myListButton.isVisible
        }
    }

    /**
     * The aspect ratio has three choices, in order: the vertical modifier gives 2:3, otherwise a
     * tablet gets the tablet ratio, otherwise the default carousel ratio is used.
     */
    private fun setupPlayer(
        @Suppress("SameParameterValue") featuredTrailerId: Long,
        thumbLoaded: () -> Boolean,
        autoStartTrailer: Boolean
    ) {
        // The player is kept in the field so requestPlayTrailer, requestPauseTrailer and clear can
        // reach it outside the composition.
        val featuredPlayer = FeaturedPlayerFactory(itemView.context)
        player = featuredPlayer

        // The loading indicator shows only when auto-start is requested and the player is not yet
        // playing.
        binding.composeView.setContent {
            FeaturedPlayer(
                modifier = Modifier.fillMaxSize(),
                videoId = featuredTrailerId,
                mediaPlayer = featuredPlayer,
                aspectRatio = if (AbstractCategoryRowAdapter.has(itemViewType, HAS_FEATURED_TAKEOVER)) {
                    FeaturedCarousel2By3AspectRatio
                } else if (Device.isTablet()) {
                    FeaturedCarouselTabletAspectRatio
                } else {
                    FeaturedCarouselAspectRatio
                },
                showLoading = autoStartTrailer && !featuredPlayer.isPlaying,
                shouldPlayVideo = autoStartTrailer,
                videoStartState = VideoStartState.FromThumbnail(itemView.context, thumbLoaded)
            )
        }
    }

    /**
     * Products return early, leaving the button as bindProduct set it (GONE). Without a
     * myListManager, the method also returns before changing the button.
     */
    private fun setupMyListButton(itemContext: ItemContext<*>) {
        val myListButton = binding.myListButton

        if (itemContext.item is OTTProduct) {
            return
        }

        val myListManager = UserController.myListManager ?: return
        // The button shows only for logged-in users. Logged-out users never trigger the list
        // lookup below.
        myListButton.isVisible = VHXApplication.preferences.isLoggedIn

        if (myListButton.isVisible) {
            // The lookup runs on the io scheduler and delivers on the main thread. doOnEvent
            // installs the click handler after success or error, so the button stays usable even
            // if the lookup fails, with isSelected left as it was.
            myListManager.isOnMyList(itemContext.item)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSuccess { isOnMyList ->
                    myListButton.isSelected = isOnMyList
                }
                .doOnEvent { _, _ ->
                    myListButton.setOnClickListener {
                        // isSelected mirrors membership, so a selected button removes the item and
                        // an unselected one adds it.
                        val toggle = when (myListButton.isSelected) {
                            true -> myListManager.removeFromWatchlist(itemContext, Screen.BROWSE)
                            false -> myListManager.addToWatchlist(itemContext, Screen.BROWSE)
                        }
                        toggle
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribeBy(
                                onComplete = {
                                    myListButton.isSelected = !myListButton.isSelected
                                    when (myListButton.isSelected) {
                                        true -> VHXApplication.showToast(R.string.general_my_list_added_message_text)
                                        false -> VHXApplication.showToast(R.string.general_my_list_removed_message_text)
                                    }
                                },
                                onError = {
                                    when (myListButton.isSelected) {
                                        true -> VHXApplication.showToast(R.string.general_actions_my_list_remove_error)
                                        false -> VHXApplication.showToast(R.string.general_actions_my_list_add_error)
                                    }
                                }
                            )
                            .addTo(disposables)
                    }
                }
                .subscribeBy(
                    onSuccess = {},
                    onError = {}
                )
                .addTo(disposables)
        }
    }

    /**
     * Resets every view this holder may have changed. It also disposes pending list work and
     * releases the trailer player, so a recycled holder starts from a blank state.
     */
    override fun clear() {
        binding.browseCellThumbnail.loadImage("")
        binding.browseCellTitle.text = ""
        // The subtitle becomes INVISIBLE rather than GONE, so it keeps its space while the other
        // controls collapse.
        binding.browseCellSubtitle.visibility = View.INVISIBLE
        binding.liveBadgeView.visibility = View.GONE
        // Disposes pending My List lookups and toggles, so their callbacks cannot change this
        // holder's views after reuse.
        disposables.clear()
        thumbLoaded = false
        binding.detailsButton.visibility = View.GONE
        binding.watchNowButton.visibility = View.GONE
        binding.watchTrailerButton.visibility = View.GONE
        binding.myListButton.visibility = View.GONE
        binding.myListButton.isSelected = false
        binding.scheduleEventButton.visibility = View.GONE

        // remove player
        binding.composeView.setContent { }
        // The pending start is cancelled before the player is released, so a delayed play() cannot
        // reach a released player.
        playTrailerJob?.cancel()
        player?.release()
        player = null
    }

    /**
     * Nothing happens when no player was set up for the current item.
     */
    fun requestPlayTrailer() {
        playTrailerJob?.cancel()

        val featuredVideoPlayer = player ?: return

        // A player that is already playing gets no new delayed start.
        if (!featuredVideoPlayer.isPlaying) {
            // an idle player has to be prepared again before it can play
            if (featuredVideoPlayer.playbackState == Player.STATE_IDLE) {
                // An idle player is prepared with playWhenReady false, so playback waits for the
                // delayed play() call below.
                featuredVideoPlayer.playWhenReady = false
                featuredVideoPlayer.prepare()
            }

            // Playback starts one second later. A bind, clear, pause or another play request
            // within that second cancels it.
            playTrailerJob = coroutineScope.launch {
                // wait a second before requesting playback
                delay(TimeUnit.SECONDS.toMillis(1))
                featuredVideoPlayer.play()
            }
        }
    }

    /**
     * Cancelling first stops a queued start from resuming playback after this pause.
     */
    fun requestPauseTrailer() {
        playTrailerJob?.cancel()
        player?.pause()
    }
}
