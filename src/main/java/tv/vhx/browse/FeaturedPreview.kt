package tv.vhx.browse

import android.content.Context
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.text.CueGroup
import kotlinx.coroutines.delay
import kotlinx.coroutines.rx2.await
import tv.vhx.extension.debugLog

/** Shapes (width over height) of the featured previews: takeover cards, tablets, other cards. */
const val FeaturedCarousel2By3AspectRatio: Float = 2f / 3f
const val FeaturedCarouselTabletAspectRatio: Float = 16f / 9f
const val FeaturedCarouselAspectRatio: Float = 16f / 14f

/** The muted preview player of a featured card. */
fun FeaturedPlayerFactory(context: Context): Player = ExoPlayer.Builder(context).build()

/**
 * When the preview shows over the card's image: [FromThumbnail] waits until the image has loaded
 * and the video plays, then fades it in over the image.
 */
sealed class VideoStartState {
    abstract fun showVideo(isPlaying: Boolean): Boolean
    abstract val fadeMillis: Int

    class FromThumbnail(context: Context, private val thumbLoaded: () -> Boolean) : VideoStartState() {
        override val fadeMillis: Int = context.resources.getInteger(android.R.integer.config_mediumAnimTime)
        override fun showVideo(isPlaying: Boolean) = isPlaying && thumbLoaded()
    }
}

/**
 * The preview of a featured card: streams [videoId] from the OTT API into [mediaPlayer] (prepared
 * at once when [shouldPlayVideo]; the card starts playback), shows it as [videoStartState] says,
 * and its buffering progress while [showLoading] and not yet playing.
 */
@Composable
internal fun FeaturedPlayer(
    modifier: Modifier,
    videoId: Long,
    mediaPlayer: Player,
    aspectRatio: Float,
    showLoading: Boolean,
    shouldPlayVideo: Boolean,
    videoStartState: VideoStartState
) {
    LaunchedEffect(videoId, mediaPlayer) {
        val url = runCatching { BrowseApi.previewUrl(videoId).await() }
            .onFailure { debugLog("Preview $videoId failed to load", it) }
            .getOrNull() ?: return@LaunchedEffect
        mediaPlayer.setMediaItem(MediaItem.fromUri(url))
        if (shouldPlayVideo) {
            mediaPlayer.playWhenReady = false
            mediaPlayer.prepare()
        }
    }
    val state = rememberPlayerState(mediaPlayer)
    Box(modifier = modifier.aspectRatio(aspectRatio)) {
        // Always composed, so the preview follows the session's mute before it shows.
        val alpha by animateFloatAsState(
            targetValue = if (videoStartState.showVideo(state.isPlaying)) 1f else 0f,
            animationSpec = tween(videoStartState.fadeMillis),
            label = "FeaturedPreviewFade"
        )
        FeaturedPlayer(player = mediaPlayer, modifier = Modifier.fillMaxSize().alpha(alpha), state = state)
        if (showLoading && !state.isPlaying) {
            // How much of the preview is buffered; a determinate ring, so no endless animation runs.
            CircularProgressIndicator(progress = { mediaPlayer.bufferedPercentage / 100f }, modifier = Modifier.align(Alignment.Center))
        }
    }
}

/** The player's state, renewed on each of its events and every half second while it plays. */
@Composable
internal fun rememberPlayerState(player: Player): PlayerState {
    var state by remember(player) { mutableStateOf(PlayerState(player).fitted()) }
    DisposableEffect(player) {
        val listener = object : Player.Listener {
            override fun onEvents(player: Player, events: Player.Events) {
                state = PlayerState(player).fitted()
            }
        }
        player.addListener(listener)
        onDispose { player.removeListener(listener) }
    }
    LaunchedEffect(player, state.isPlaying) {
        while (state.isPlaying) {
            delay(500)
            state = PlayerState(player).fitted()
        }
    }
    return state
}

/** Until the player knows the video's size (0×0), the surface takes the 16:9 shape. */
private fun PlayerState.fitted(): PlayerState =
    if (contentAspectRatio.isFinite() && contentAspectRatio > 0f) this else copy(contentAspectRatio = 16f / 9f)

internal val PlayerState.remainingTime: Long
    get() = (duration - currentPosition).coerceAtLeast(0)

/** A stopped player's state, for previews. */
internal fun PlayerState(): PlayerState =
    PlayerState(false, false, false, 0, 0, false, CueGroup.EMPTY_TIME_ZERO, 16f / 9f)
