/*
 * Renders two ListItem composables in AppTheme inside a 200 dp column of a Robolectric
 * HomeActivity. It checks their texts, progress semantics, undescribed images, thumbnail pixels
 * and click handling. One item gets a small red PNG written to the cache directory as a file-URL
 * thumbnail, and the other gets no thumbnail. Native graphics mode lets the window be drawn into a
 * bitmap, so the actual colours of the thumbnail and the placeholder can be read.
 */
package tv.vhx.ui.compose

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color as AndroidColor
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.width
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.hasProgressBarRangeInfo
import android.view.ViewGroup
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.robolectric.Robolectric
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.unit.dp
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import tv.vhx.home.HomeActivity
import tv.vhx.ui.AppTheme

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ListItemTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    private val activity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()

    private fun setContent(content: @Composable () -> Unit) =
        activity.findViewById<ViewGroup>(android.R.id.content).addView(ComposeView(activity).apply { setContent(content) })

    @Test
    fun showsTheThumbnailBadgesAndTextsAndCallsOnClick() {
        // A 16 by 9 bitmap filled with red, written as PNG, so a loaded thumbnail can be
        // recognised by its colour.
        val thumb = File(activity.cacheDir, "thumb.png").apply {
            outputStream().use { Bitmap.createBitmap(16, 9, Bitmap.Config.ARGB_8888).apply { eraseColor(AndroidColor.RED) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        var clicks = 0
        setContent {
            AppTheme {
                Column(Modifier.width(200.dp)) {
                    ListItem("Crossroads", showLock = true, modifier = Modifier.testTag("loaded"), thumbUrl = thumb.toURI().toString(),
                        subtitle = "A choice at dawn.", progress = .5f, duration = "29:00", onClick = { clicks++ })
                    ListItem("Small Hours", showLock = false, modifier = Modifier.testTag("plain"))
                }
            }
        }
        compose.onNodeWithText("A choice at dawn.").assertExists()
        compose.onNodeWithText("29:00").assertExists()
        // Only the item given progress exposes a bar, at 0.5 of 0 to 1. The plain item exposes no
        // bar, not even one at zero.
        compose.onNode(hasProgressBarRangeInfo(ProgressBarRangeInfo(.5f, 0f..1f))).assertExists()
        compose.onNode(hasProgressBarRangeInfo(ProgressBarRangeInfo(0f, 0f..1f))).assertDoesNotExist()
        // The lock and the two thumbnails are images without a description.
        compose.onAllNodesWithContentDescription("", useUnmergedTree = true).assertCountEquals(3)

        // Draws the whole decor view into a new bitmap on each call and reads one pixel of the
        // tagged node. The pixel is taken at the node's horizontal centre, a quarter of its height
        // below its top. For a node with top 0 and height 80, that is y 20.
        fun thumbnailPixel(tag: String): Int {
            val bounds = compose.onNodeWithTag(tag).fetchSemanticsNode().boundsInWindow
            val window = activity.window.decorView
            val bitmap = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888).also { window.draw(Canvas(it)) }
            return bitmap.getPixel(bounds.center.x.toInt(), (bounds.top + bounds.height / 4).toInt())
        }
        // The image loads asynchronously, so the pixel is polled for up to 5 s until it turns red.
        compose.waitUntil(5_000) { thumbnailPixel("loaded") == AndroidColor.RED }
        // The item without an image shows the placeholder, whose colour is asserted exactly.
        assertEquals("the placeholder when there is no image", 0xFF262626.toInt(), thumbnailPixel("plain"))

        // Both the text and the row reach onClick, which gives two clicks.
        compose.onNodeWithText("Crossroads").performClick()
        compose.onNodeWithTag("loaded").performClick()
        assertEquals(2, clicks)
    }
}
