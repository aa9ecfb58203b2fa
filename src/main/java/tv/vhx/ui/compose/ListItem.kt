/*
 * Builds a media list tile in Jetpack Compose. The tile is an elevated, rounded card holding a
 * Glide-loaded thumbnail, with a lock badge and a duration chip overlaid along its bottom edge and
 * a thin progress bar when progress is above zero. Below the card come a one-line title and an
 * optional one-line subtitle. Lock and ItemDuration are the overlay pieces that ListItem places in
 * a bottom-aligned row, and the previews render ListItem at square and portrait ratios.
 */
package tv.vhx.ui.compose

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.painter.ColorPainter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.tooling.preview.PreviewLightDark
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bumptech.glide.integration.compose.CrossFade
import com.bumptech.glide.integration.compose.GlideImage
import com.bumptech.glide.integration.compose.placeholder
import tv.vhx.R

/**
 * The badge shares the half-transparent black fill and 4dp corners of ItemDuration, so both
 * overlays look alike on any thumbnail.
 */
@Composable
fun Lock(modifier: Modifier = Modifier) {
    Image(
        modifier = modifier.background(Color.Black.copy(alpha = .5f), shape = RoundedCornerShape(4.dp)),
        painter = painterResource(R.drawable.ic_badge_lock),
        contentDescription = ""
    )
}

/**
 * The duration text is shown exactly as given, on one line with 6dp of side padding inside the
 * dark chip.
 */
@Composable
fun ItemDuration(
    duration: String,
    modifier: Modifier = Modifier
) {
    Text(
        modifier = modifier
            .background(Color.Black.copy(alpha = .5f), shape = RoundedCornerShape(4.dp))
            .padding(horizontal = 6.dp),
        color = Color.White,
        fontSize = 12.sp,
        maxLines = 1,
        text = duration
    )
}

@Composable
fun ListItem(
    title: String,
    showLock: Boolean,
    modifier: Modifier = Modifier,
    thumbUrl: String? = null,
    subtitle: String? = null,
    thumbRatio: Float = 16f / 9f,
    progress: Float = 0f,
    duration: String? = null,
    onClick: () -> Unit = { },
) {
    // Remembered so the same source survives recomposition; with indication set to null, taps on
    // the padded column area give no visual feedback.
    val interactionSource = remember { MutableInteractionSource() }
    Column(
        modifier = modifier
            .padding(horizontal = 10.dp)
            .padding(bottom = 10.dp)
            .clickable(interactionSource = interactionSource, indication = null) { onClick() },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Taps on the card go to this inner clickable, which shows the default ripple, while taps
        // on the title area reach the outer one silently; both paths call onClick.
        ElevatedCard(modifier = Modifier.clickable(onClick = onClick), shape = RoundedCornerShape(4.dp)) {
            // Children stack in order, so the overlay row and then the progress bar are drawn at
            // the thumbnail's bottom edge, the bar on top.
            Box(contentAlignment = Alignment.BottomStart) {
                // aspectRatio derives the height from the width: a 320dp width gives 180dp at 16:9
                // and about 427dp at 3:4. The same dark grey fill shows while loading and on
                // failure.
                GlideImage(
                    model = thumbUrl,
                    contentDescription = "",
                    modifier = Modifier.aspectRatio(thumbRatio),
                    failure = placeholder(ColorPainter(Color(0xFF262626))),
                    loading = placeholder(ColorPainter(Color(0xFF262626))),
                    transition = CrossFade
                )
                Row(modifier = Modifier.padding(4.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Bottom) {
                    if (showLock) Lock()
                    if (duration != null)
                        // fillMaxWidth followed by wrapContentWidth(End) pushes the chip to the
                        // right edge, while Lock, if shown, stays at the left.
                        ItemDuration(duration, modifier = Modifier
                            .fillMaxWidth()
                            .wrapContentWidth(Alignment.End))
                }
                // A progress of zero or below hides the bar entirely.
                if (progress > 0) {
                    // The positional arguments are the color, track color, cap, a 0dp gap, and an
                    // empty stop-indicator lambda, so no end dot is drawn.
                    LinearProgressIndicator(
                        { progress },
                        Modifier
                            .fillMaxWidth()
                            .height(2.dp),
                        Color.White,
                        Color.White.copy(alpha = 0.5f),
                        StrokeCap.Square,
                        0.dp
                    ) {}
                }
            }
        }
        Spacer(modifier = Modifier.height(8.dp))
        // fontSize and fontWeight override the values in labelLarge.
        Text(
            text = title,
            modifier = Modifier.fillMaxWidth(),
            color = MaterialTheme.colorScheme.onSurface,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = MaterialTheme.typography.labelLarge,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
        )
        // This gap is added even when there is no subtitle, so the tile keeps the same bottom
        // spacing.
        Spacer(modifier = Modifier.height(4.dp))
        if (subtitle != null) {
            Text(
                modifier = Modifier.fillMaxWidth(),
                fontSize = 12.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.labelMedium,
                text = subtitle
            )
        }
    }
}

@Preview
@Composable
fun DefaultListItemPreview() {
    Surface {
        // A square thumbnail with a half-filled bar and no lock, duration or subtitle.
        ListItem("The Good Place S1E3 - Everything is Fine", false, thumbRatio = 1f, progress = .5f)
    }
}

@PreviewLightDark
@Composable
fun VerticalListItemPreview() {
    Surface {
        // A portrait 3:4 tile with every overlay and a subtitle, rendered in both light and dark
        // themes.
        ListItem(
            "The Good Place S1E3 - Everything is Fine",
            true,
            thumbRatio = 3f / 4f,
            progress = .2f,
            duration = "32:01",
            subtitle = "Michael is angry that Eleanor and Chidi hit it off so well."
        )
    }
}

@Preview
@Composable
fun SquareListItemPreview() {
    Surface {
        // A square tile with the lock badge and no duration chip.
        ListItem("The Good Place S1E1 - Back", true, thumbRatio = 1f, progress = .4f)
    }
}
