/*
 * Fills the companion's process-wide state in onCreate: the context, the Preferences and the one
 * VimeoVideoPlayer and CastManager, then opens local storage and registers the AppsFlyer and
 * BigPicture analytics integrations. Other code reads this state through the companion, and Java
 * code reads it through the renamed getters. Each lateinit stays unset until onCreate runs, so
 * reading it, colors, res or getString earlier throws.
 */
package tv.vhx

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.annotation.ColorRes
import androidx.annotation.StringRes
import androidx.compose.ui.graphics.Color
import androidx.core.content.ContextCompat
import com.valrebex.player.chromecast.CastManager
import com.valrebex.player.core.VimeoVideoPlayer
import timber.log.Timber
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.AppsFlyerAnalyticsIntegration
import tv.vhx.api.analytics.bigpicture.BigPictureIntegration
import tv.vhx.api.client.local.VimeoOTTLocalStorage
import tv.vhx.ui.BrandedAppColors
import tv.vhx.util.Device
import tv.vhx.util.ui.theme.ThemeManager

/**
 * The application: keeps the app-wide context and settings and sets the app's services going.
 */
class VHXApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        // Set first, because Preferences.apiBaseUrl falls back to getString, and getString,
        // getColor and res all read this context.
        context = this
        preferences = Preferences(this)
        VimeoOTTLocalStorage.open(this)
        player = VimeoVideoPlayer(this).apply { ignoreSystemCaptionsSettings = false }
        castManager = CastManager()
        // Planting only when no tree exists keeps each log line from printing twice if a tree was
        // planted already.
        if (Timber.treeCount == 0) Timber.plant(Timber.DebugTree())
        // register first drops any integration of the same class, so each integration class is
        // held once.
        AnalyticsClient.register(AppsFlyerAnalyticsIntegration(this, getString(R.string.appsflyer_dev_key)))
        AnalyticsClient.register(BigPictureIntegration(this))
    }

    companion object {
        /** Timber tag of the player's logs. */
        const val LOG_TAG_VIDEO = "Video"

        lateinit var context: Context
            private set

        lateinit var preferences: Preferences
            private set

        val res: Resources
            get() = context.resources

        /**
         * Bound to the main looper, so showToast can be called from any thread.
         */
        val uiHandler = Handler(Looper.getMainLooper())

        /** The brand's colours (res/values/branded_colors.xml), for the Compose theme. */
        val colors: BrandedAppColors by lazy {
            // Computed on first read and then kept, so the colours, the ThemeManager menu text
            // colour too, are fixed at that moment.
            fun color(@ColorRes id: Int) = Color(getColor(id))
            BrandedAppColors(
                darkAppBackground = color(R.color.dark_theme_background),
                lightAppBackground = color(R.color.light_theme_background),
                menuTextColor = Color(ThemeManager.menuTextColorBasedOnLuminosity),
                progressBarColor = color(R.color.progressBarColor),
                rippleColor = color(R.color.rippleColor),
                welcomeGateTextColor = color(R.color.welcomeGateTextColor),
                lightActionBarColor = color(R.color.lightActionBarColor),
                lightStatusBarColor = color(R.color.lightStatusBarColor),
                lightTabBarColor = null,
                darkStatusBarColor = color(R.color.darkStatusBarColor),
                darkTabBarColor = null,
                darkActionBarColor = color(R.color.darkActionBarColor),
                menuColor = color(R.color.menuColor),
                sidebarColor = color(R.color.sidebarColor),
                focusColor = color(R.color.focusColor),
                darkSurfaceColor = color(R.color.dark_theme_surface_color),
                lightSurfaceColor = color(R.color.light_theme_surface_color)
            )
        }

        /** The app's one video player. */
        lateinit var player: VimeoVideoPlayer
            private set

        /** The cast session manager; null where casting can't be had. */
        var castManager: CastManager? = null
            private set

        /**
         * Each getter below gets its own JVM name, because a plain getPlayer, getContext and so on
         * would clash with the getters the properties already compile to.
         */
        @JvmName("playerOf")
        fun getPlayer(): VimeoVideoPlayer = player

        @JvmName("castManagerOf")
        fun getCastManager(): CastManager? = castManager

        @JvmName("contextOf")
        fun getContext(): Context = context

        @JvmName("preferencesOf")
        fun getPreferences(): Preferences = preferences

        @JvmName("resOf")
        fun getRes(): Resources = res

        fun getString(@StringRes id: Int, vararg args: Any?): String = context.getString(id, *args)

        fun getColor(@ColorRes id: Int): Int = ContextCompat.getColor(context, id)

        fun showToast(message: String) {
            uiHandler.post { Toast.makeText(context, message, Toast.LENGTH_SHORT).show() }
        }

        fun showToast(@StringRes stringResourceId: Int) = showToast(getString(stringResourceId))

        /**
         * True only when the base URL setting equals the QA URL string exactly, and the unset
         * default is compared the same way.
         */
        fun isUsingQaServer(): Boolean = preferences.apiBaseUrl == getString(R.string.api_qa_base_url)

        /** Forgets the signed-in customer. */
        fun signOut() = preferences.clearCustomer()

        /** Starts the app again from its launcher activity (on TV, the Leanback one), closing [activity]'s task. */
        fun restart(activity: Activity) {
            // On TV the Leanback launch intent is used. When the package manager gives none, the
            // method returns and the activity stays open.
            val intent = activity.packageManager.run {
                if (Device.isTv()) getLeanbackLaunchIntentForPackage(activity.packageName) else getLaunchIntentForPackage(activity.packageName)
            } ?: return
            // NEW_TASK with CLEAR_TASK starts the launcher activity in a fresh task and clears the
            // old task's activities. finish then ends the caller itself.
            activity.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
            activity.finish()
        }
    }
}
