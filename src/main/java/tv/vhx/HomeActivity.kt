package tv.vhx

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import tv.vhx.api.deeplink.BranchDeepLinkIntegration
import tv.vhx.util.DeepLinkHelper

/**
 * The phone app's launcher activity: a toolbar and the container the app's screens are shown in.
 */
class HomeActivity : AppCompatActivity() {

    /** What the last deep link asked to open. */
    var deepLinkParameters: DeepLinkHelper.DeepLinkParameters? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)
        findViewById<Toolbar>(R.id.home_toolbar).title = getString(R.string.app_name)
    }

    override fun onStart() {
        super.onStart()
        BranchDeepLinkIntegration().init(this, ::onDeepLink)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
    }

    private fun onDeepLink(parameters: DeepLinkHelper.DeepLinkParameters) {
        deepLinkParameters = parameters
    }
}
