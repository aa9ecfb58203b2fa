/*
 * Plays a featured video in Compose, with mute and caption toggles and a remaining-time label on
 * top. The player-bound FeaturedPlayer turns the shared mute flow from FeaturedPlayerSession into
 * player volume. It hands volume and caption callbacks that change the Player directly to the
 * stateless FeaturedPlayer overload. That overload stacks the video content under a fading
 * overlay. SurfaceAndSubtitles sizes a TextureView to the video's aspect ratio and draws cues from
 * PlayerState in its own SubtitleView. The overlay reads only PlayerState, so a change made to the
 * Player shows on screen only once PlayerState reports it.
 */
package tv.vhx.browse

import android.util.TypedValue
import android.view.TextureView
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.Crossfade
import androidx.compose.animation.ExperimentalAnimationApi
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.SubtitleView
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import tv.vhx.FeaturedPlayerSession
import tv.vhx.R
import tv.vhx.ui.AppTheme
import tv.vhx.util.TimecodeFormatter

/**
 * Player for the Featured component.
 *
 * The player surface does not render closed captioning/subtitles. The always on subtitle view
 * is used instead.
 *
 * UI includes mute and captions toggles and a remaining time display.
 */
@Composable
internal fun FeaturedPlayer(
    player: Player,
    modifier: Modifier = Modifier,
    state: PlayerState = rememberPlayerState(player = player),
) {
    // Keyed on the player, so passing a different Player restarts collection. Each emission of the
    // session's muted flag sets the volume to 0 or 1. The volume button below changes only the
    // player and not the session, so the next emission of muted overrides it.
    LaunchedEffect(player) {
        FeaturedPlayerSession.muted
            .collectLatest { muted -> player.volume = if (muted) 0f else 1f }
    }

    // The caption click disables the text track type exactly when a text track is currently
    // selected. That flips captions off when they show and back on when they are hidden.
    FeaturedPlayer(
        playerState = state,
        content = { SurfaceAndSubtitles(player = player, playerState = state) },
        onVolumeClick = {
            when (player.volume) {
                // Only an exact 0f counts as muted. Any other level, for example 0.4f, goes to 0f
                // on the next click.
                0f -> player.volume = 1f
                else -> player.volume = 0f
            }
        },
        onCaptionsClick = {
            val trackSelectionParameters = player.trackSelectionParameters
            player.trackSelectionParameters = trackSelectionParameters
                .buildUpon()
                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, player.currentTracks.isTypeSelected(C.TRACK_TYPE_TEXT))
                .build()
        },
        modifier = modifier,
    )
}

/**
 * Stateless overload, so the overlay can be driven from a preview or another source of PlayerState
 * and callbacks.
 */
@Composable
@OptIn(ExperimentalAnimationApi::class)
internal fun FeaturedPlayer(
    playerState: PlayerState,
    content: @Composable () -> Unit,
    onVolumeClick: () -> Unit,
    onCaptionsClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Box children stack in order, so the video content sits underneath the overlay.
    Box(modifier = modifier) {
        content()

        // Once the fade-out ends, AnimatedVisibility removes the overlay from composition. The
        // button background timer in ActionButtons then starts over each time playback resumes.
        AnimatedVisibility(
            visible = playerState.isPlaying,
            enter = fadeIn(),
            exit = fadeOut()
        ) {
            // The 12dp padding keeps the buttons (top end) and the time label (bottom end) off the
            // video edges.
            Box(modifier = Modifier
                .fillMaxSize()
                .padding(12.dp)) {
                ActionButtons(state = playerState, onVolumeClick = onVolumeClick, onCaptionsClick = onCaptionsClick)
                TimeCode(state = playerState)
            }
        }
    }
}

/**
 * Renders a [TextureView] for the Player and an overlaying [SubtitleView].
 *
 * The [SubtitleView] is configured to always show captions/subtitles.
 */
@Composable
private fun SurfaceAndSubtitles(
    player: Player,
    playerState: PlayerState,
    subtitleTextSizeSp: Float = 18f,
) {
    BoxWithConstraints {
        val videoAspectRatio = playerState.contentAspectRatio

        // Always covers the whole box instead of letterboxing. With a 400x300dp box (1.33) and
        // 16:9 video (1.78), the else branch gives 533x300dp. The surface overflows the box
        // horizontally.
        fun fittedVideoAspectRatioToBox(screenAspectRatio: Float): Pair<Dp, Dp> = when {
            screenAspectRatio > videoAspectRatio -> maxWidth to maxWidth / videoAspectRatio
            else -> maxHeight * videoAspectRatio to maxHeight
        }

        // Dividing Dp by Dp gives a plain Float ratio, which is compared with the video ratio
        // above.
        val screenAspectRatio = maxWidth / maxHeight

        val (surfaceWidth, surfaceHeight) = fittedVideoAspectRatioToBox(screenAspectRatio)

        // requiredSize lets the surface exceed the box constraints. update attaches the
        // TextureView to the player. onReset and onRelease detach it so the player does not keep
        // rendering into a discarded view. It is declared before the SubtitleView, so the
        // subtitles draw on top.
        AndroidView(
            factory = { context -> TextureView(context) },
            modifier = Modifier.requiredSize(width = surfaceWidth, height = surfaceHeight),
            update = player::setVideoTextureView,
            onReset = player::clearVideoTextureView,
            onRelease = player::clearVideoTextureView
        )

        // Always show the subtitles
        AndroidView(
            factory = { context -> SubtitleView(context).apply {
                // The factory runs once per view instance. The update block pushes the current
                // cues from playerState, and reset and release clear them so stale text does not
                // remain on a reused view.
                setUserDefaultStyle()
                // A fixed size in sp follows the user's font scale rather than the view height.
                setFixedTextSize(TypedValue.COMPLEX_UNIT_SP, subtitleTextSizeSp)
            } },
            modifier = Modifier
                .padding(horizontal = 54.dp, vertical = 24.dp)
                .align(Alignment.BottomCenter),
            update = { subtitleView -> subtitleView.setCues(playerState.cues.cues) },
            onReset = { subtitleView ->  subtitleView.setCues(emptyList()) },
            onRelease = { subtitleView -> subtitleView.setCues(emptyList()) }
        )
    }
}

/**
 * Unpacks PlayerState into plain flags for the overload below.
 */
@Composable
private fun BoxScope.ActionButtons(
    state: PlayerState,
    onVolumeClick: () -> Unit,
    onCaptionsClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    ActionButtons(
        muted = state.muted,
        hasTextTracks = state.hasTextTracks,
        subtitleSelected = state.subtitleSelected,
        onVolumeClick = onVolumeClick,
        onCaptionsClick = onCaptionsClick,
        modifier = modifier,
    )
}

@Composable
private fun BoxScope.ActionButtons(
    muted: Boolean,
    hasTextTracks: Boolean,
    subtitleSelected: Boolean,
    onVolumeClick: () -> Unit,
    onCaptionsClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Starts true so the buttons first appear on a half-transparent black backdrop.
    var showButtonsBackground by remember { mutableStateOf(true) }

    // Runs once each time the buttons enter composition and drops the backdrop after two seconds.
    LaunchedEffect(Unit) {
        delay(2_000)
        showButtonsBackground = false
    }

    // Turning on (true) animates with no delay. Turning off waits 2000ms and then fades over the
    // default tween duration. The finished listener resets the flag after every animation. So a
    // click fades the backdrop in, flips back to false, waits two seconds and fades out again.
    val background by
        animateColorAsState(targetValue =
        if (showButtonsBackground) { Color.Black.copy(alpha = 0.5f) } else { Color.Transparent },
        animationSpec = tween(delayMillis = if (showButtonsBackground) 0 else 2_000),
        finishedListener = { showButtonsBackground = false })

    // Stacked in the top-end corner with 8dp between buttons.
    Column(modifier = modifier.align(Alignment.TopEnd),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start) {
        IconButton(
            onClick = {
                onVolumeClick()
                showButtonsBackground = true
            },
            colors = IconButtonDefaults.iconButtonColors(
                // The animated color is used as the button background
                containerColor = background,
            )
        ) {
            // Crossfade is keyed by drawable id, so the icon only animates when PlayerState's
            // muted value changes.
            Crossfade(
                targetState = if (muted) R.drawable.ic_volume_off else R.drawable.ic_volume_on,
                label = "VolumeIconCrossFade"
            ) { painterRes ->
                Icon(
                    modifier = Modifier.size(24.dp),
                    painter = painterResource(id = painterRes),
                    tint = LocalContentColor.current,
                    contentDescription = "Volume"
                )
            }
        }

        // Without text tracks, only the volume button is shown.
        if (hasTextTracks) {
            IconButton(
                onClick = {
                    onCaptionsClick()
                    showButtonsBackground = true
                },
                colors = IconButtonDefaults.iconButtonColors(
                    // The animated color is used as the button background
                    containerColor = background,
                )
            ) {
                // The icon follows subtitleSelected from PlayerState, not the last click.
                Crossfade(
                    targetState = if (subtitleSelected) R.drawable.ic_captions_on else R.drawable.ic_captions_off,
                    label = "CaptionsIconCrossFade"
                ) { painterRes ->
                    Icon(
                        modifier = Modifier.size(24.dp),
                        painter = painterResource(id = painterRes),
                        tint = LocalContentColor.current,
                        contentDescription = "Captions"
                    )
                }
            }
        }
    }
}

@Composable
private fun BoxScope.TimeCode(
    state: PlayerState,
    modifier: Modifier = Modifier,
) {
    // Uses its own fixed semi-transparent background, independent of the buttons' animated one,
    // and stays visible while the overlay is shown.
    Text(
        text = TimecodeFormatter.format(state.remainingTime, pad = false),
        modifier = modifier
            .align(Alignment.BottomEnd)
            .background(Color.Black.copy(alpha = 0.5f), MaterialTheme.shapes.extraSmall)
            .padding(horizontal = 4.dp),
        color = Color.White,
        textAlign = TextAlign.Center
    )
}

@Preview(showBackground = true)
@Composable
fun FeaturedPlayerPreview() = AppTheme {
    // isPlaying is set to true so that the AnimatedVisibility overlay is shown in the preview.
    FeaturedPlayer(
        playerState = PlayerState().copy(isPlaying = true),
        // Mocking the content lambda
        content = { SurfaceAndSubtitles(player = TODO(), playerState = PlayerState().copy(isPlaying = true)) },
        onVolumeClick = { },
        onCaptionsClick = { }
    )
}
