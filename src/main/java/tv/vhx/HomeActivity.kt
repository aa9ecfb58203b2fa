package tv.vhx

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

/**
 * The phone app's launcher activity: a toolbar and the container the app's screens are shown in.
 */
class HomeActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)
        findViewById<Toolbar>(R.id.home_toolbar).title = getString(R.string.app_name)
    }
}
