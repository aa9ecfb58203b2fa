package tv.vhx

import android.app.Application
import android.content.Context
import timber.log.Timber

/**
 * The application: keeps the app-wide context and sets the app's services going.
 */
class VHXApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        context = this
        if (Timber.treeCount == 0) Timber.plant(Timber.DebugTree())
    }

    companion object {
        lateinit var context: Context
            private set
    }
}
