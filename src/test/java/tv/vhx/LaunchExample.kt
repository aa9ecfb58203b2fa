package tv.vhx

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import io.branch.referral.Branch
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.io.File
import stubs.branch.BranchServerStandIn
import stubs.ott.OttServer
import tv.vhx.home.HomeActivity

/**
 * The start (README): launches the launcher activity under Robolectric, the app's host here,
 * with the OTT server and Branch stand-ins (stubs/) in place of the servers, writes a screenshot of
 * the first screen to target/ and prints the texts it shows.
 * Run with `mvn -q test -Dtest=LaunchExample`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LaunchExample {

    @Test
    fun launch() {
        VHXApplication.preferences.apiBaseUrl = OttServer.shared.url
        Branch.getAutoInstance(RuntimeEnvironment.getApplication()).setBranchRemoteInterface(BranchServerStandIn())
        val activity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        report(activity, File("target/screenshot-home.png"))
    }

    companion object {
        /** Writes a screenshot of [activity]'s screen to [file] and prints the texts it shows. */
        fun report(activity: Activity, file: File) {
            val root = activity.window.decorView
            val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screenshot: ${file.absolutePath}")
            texts(root).forEach { println("Text: $it") }
        }

        private fun texts(view: View): List<String> = when {
            view.visibility != View.VISIBLE -> emptyList()
            view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
            view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
            else -> emptyList()
        }
    }
}
