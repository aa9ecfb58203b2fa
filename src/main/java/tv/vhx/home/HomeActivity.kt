package tv.vhx.home

import android.app.PendingIntent
import android.app.PictureInPictureParams
import android.app.RemoteAction
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.Icon
import android.os.Build
import android.util.Rational
import android.view.KeyEvent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.annotation.IdRes
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import tv.vhx.BaseFragment
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.client.remote.AccessApiClient
import tv.vhx.api.deeplink.BranchDeepLinkIntegration
import tv.vhx.browse.BrowseFragment
import tv.vhx.collection.CollectionDetailsFragment
import tv.vhx.lists.LibraryFragment
import tv.vhx.navigation.NavigationController
import tv.vhx.navigation.NavigationTarget
import tv.vhx.search.SearchFragment
import tv.vhx.ui.access.GateFragment
import tv.vhx.util.DeepLinkHelper
import tv.vhx.video.VideoDetailsFragment
import tv.vhx.video.playback.PlayerMediaSessionHandler
import com.valrebex.player.ott.models.video.OttVideo

/**
 * The phone app's launcher activity: a toolbar and the container the app's screens are shown in.
 */
class HomeActivity : AppCompatActivity(), NavigationController {

    /** The height of the home tab bar, which this home has none of: screens pad by the action bar instead. */
    val tabBarHeight: Int? = null

    /** What the last deep link asked to open. */
    var deepLinkParameters: DeepLinkHelper.DeepLinkParameters? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)
        findViewById<Toolbar>(R.id.home_toolbar).title = getString(R.string.app_name)
        when {
            savedInstanceState != null -> updateToolbarMenu()
            VHXApplication.preferences.isLoggedIn || VHXApplication.preferences.browsingEnabled -> showHome()
            else -> showGate()
        }
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // The screen shown gets back first; what it leaves goes to the back stack.
                if ((currentScreen as? BaseFragment)?.onBackPressed() == true) return
                isEnabled = false
                onBackPressedDispatcher.onBackPressed()
                isEnabled = true
            }
        })
        supportFragmentManager.addOnBackStackChangedListener {
            // A screen popped back to is shown whole: an entry left empty by a closed mini-player is
            // passed, and the video screen it was opened from expands again.
            val screen = currentScreen
            if (screen?.isAdded != true && supportFragmentManager.backStackEntryCount > 0) supportFragmentManager.popBackStack()
            if (screen is VideoDetailsFragment && screen.view != null && screen.constraints.isCollapsed) screen.expand()
        }
        // Past the customer's stream limit the video screen asks here: the limit is named, Try again plays again.
        supportFragmentManager.setFragmentResultListener("concurrent_view", this) { _, result ->
            val limit = result.getString("concurrent_action_key")?.let { result.getInt(it) }?.takeIf { it > 0 }
            AlertDialog.Builder(this)
                .setMessage(limit?.let { getString(R.string.player_concurrent_limit_message, it) } ?: getString(R.string.player_error_concurrent_limit))
                .setPositiveButton(R.string.subscription_try_again_button) { _, _ -> tryPlayAgain() }
                .setNegativeButton(android.R.string.cancel, null)
                .show()
        }
    }

    /** The screen shown in the container. */
    private val currentScreen: Fragment?
        get() = supportFragmentManager.findFragmentById(R.id.home_container)

    /** The video screen in the container, shown or collapsed into its mini-player. */
    private val videoScreen: VideoDetailsFragment?
        get() = supportFragmentManager.fragments.lastOrNull { it is VideoDetailsFragment && it.view != null } as VideoDetailsFragment?

    override fun onStart() {
        super.onStart()
        BranchDeepLinkIntegration().init(this, ::onDeepLink)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
    }

    private fun onDeepLink(parameters: DeepLinkHelper.DeepLinkParameters) {
        if (parameters == deepLinkParameters) return
        deepLinkParameters = parameters
        // A link to a collection opens its screen, which opens the link's video; a link to a video or a
        // live event alone opens it on the video details screen.
        parameters.collectionId?.let { navigateToFragment(CollectionDetailsFragment.newInstance(it, parameters.videoId)) }
            ?: parameters.videoId?.let { navigateToFragment(VideoDetailsFragment.newInstance(it, deepLinkParameters = parameters), VideoDetailsFragment.TAG) }
            ?: parameters.liveEventId?.let { navigateToFragment(VideoDetailsFragment.newInstanceForLiveEvent(it), VideoDetailsFragment.TAG) }
    }

    private var onTryAgainListener: VideoDetailsFragment.OnTryAgainListener? = null
    private val mediaSessionHandlers = mutableListOf<PlayerMediaSessionHandler>()

    /** The videos a cast session goes on with once the video screen is left. */
    var castPlaylist: List<OttVideo> = emptyList()

    fun setOnTryAgainListener(listener: VideoDetailsFragment.OnTryAgainListener) {
        onTryAgainListener = listener
    }

    fun removeOnTryAgainListener() {
        onTryAgainListener = null
    }

    /** Plays the video shown again (after a failure). */
    fun tryPlayAgain() = onTryAgainListener?.onTryPlayAgain()

    fun registerBluetoothMediaSessionHandler(handler: PlayerMediaSessionHandler) {
        if (handler !in mediaSessionHandlers) mediaSessionHandlers += handler
    }

    fun unregisterBluetoothMediaSessionHandler(handler: PlayerMediaSessionHandler) {
        mediaSessionHandlers -= handler
    }

    /** Media buttons (headset, Bluetooth) go to the player screen's handler. */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean =
        mediaSessionHandlers.lastOrNull()?.handleKeyEvent(event) == true || super.dispatchKeyEvent(event)

    /** The picture-in-picture window: 16:9 with a play/pause action. */
    fun updatePipParams() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val intent = PendingIntent.getBroadcast(this, 0, Intent("media_control").setPackage(packageName), PendingIntent.FLAG_IMMUTABLE)
        val icon = Icon.createWithResource(this, if (VHXApplication.player.isPlaying) R.drawable.exo_icon_pause else R.drawable.exo_icon_play)
        val title = getString(if (VHXApplication.player.isPlaying) R.string.exo_controls_pause_description else R.string.exo_controls_play_description)
        setPictureInPictureParams(PictureInPictureParams.Builder()
            .setAspectRatio(Rational(16, 9))
            .setActions(listOf(RemoteAction(icon, title, title, intent)))
            .build())
    }

    fun updatePipControls() = updatePipParams()

    /** Leaving the app while the video screen plays goes on in picture-in-picture. */
    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || currentScreen !is VideoDetailsFragment || !VHXApplication.player.isPlaying) return
        if (!packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) return
        updatePipParams()
        enterPictureInPictureMode(PictureInPictureParams.Builder().build())
    }

    /**
     * Shows the video screen again over the screens opened from it ([show]), or lets it leave: back
     * to the screen it was opened from, or, collapsed, from over the screen shown.
     */
    fun showVideoPlayer(show: Boolean) {
        val video = videoScreen ?: return
        when {
            show -> if (video !== currentScreen) supportFragmentManager.popBackStack(video.tag, 0)
            video === currentScreen -> supportFragmentManager.popBackStack(video.tag, FragmentManager.POP_BACK_STACK_INCLUSIVE)
            else -> supportFragmentManager.beginTransaction().remove(video).commit()
        }
    }

    /** The start gate, until a customer signs in or browsing without an account is chosen. */
    private fun showGate() = showRoot(GateFragment())

    /** The app's home; the products the customer holds are read again (extra files open by them). */
    fun showHome() = showRoot(BrowseFragment()).also { AccessApiClient.refreshUnlockedProductIds().onErrorReturnItem(emptySet()).subscribe() }

    private fun showRoot(fragment: Fragment) {
        supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        supportFragmentManager.beginTransaction().replace(R.id.home_container, fragment).commit()
        updateToolbarMenu()
    }

    /** The toolbar's entries: the library (My list, Offline, Purchases), search, and the account while signed in. */
    private fun updateToolbarMenu() {
        val toolbar = findViewById<Toolbar>(R.id.home_toolbar)
        showAccountMenu(toolbar)
        toolbar.menu.add(0, R.id.home_menu_library, 0, R.string.library_title)
            .setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            .setOnMenuItemClickListener { navigateToFragment(LibraryFragment(), LibraryFragment.TAG); true }
        toolbar.menu.add(0, R.id.home_menu_search, 0, R.string.general_section_search_text)
            .setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            .setOnMenuItemClickListener { navigateToFragment(SearchFragment()); true }
    }

    /** Forgets the signed-in customer and shows the start gate again. */
    fun signOut() {
        VHXApplication.signOut()
        VHXApplication.preferences.browsingEnabled = false
        showGate()
    }

    override fun navigateTo(target: NavigationTarget) {
        when (target) {
            is NavigationTarget.FragmentTarget -> navigateToFragment(target.fragment, target.tag)
            is NavigationTarget.IntentTarget -> startActivity(target.intent)
        }
    }

    /** The cast button [itemId] of a screen's [menu]: shown while a cast device is connected. */
    fun setUpMediaRouteButton(menu: Menu, @IdRes itemId: Int) {
        menu.findItem(itemId)?.isVisible = VHXApplication.castManager?.isConnected == true
    }

    /**
     * Shows [fragment] in the container, over the current screen, which back returns to. A screen
     * opened from the video screen collapses it into its mini-player, kept above; a video opened
     * then is shown by that video screen.
     */
    fun navigateToFragment(fragment: Fragment, tag: String? = null) {
        val video = videoScreen?.takeIf { it === currentScreen || it.constraints.isCollapsed }
        if (video != null && fragment is VideoDetailsFragment && video.constraints.isCollapsed) return video.loadVideoFromBundle(fragment.requireArguments())
        val transaction = supportFragmentManager.beginTransaction()
        if (video != null && fragment !is VideoDetailsFragment) {
            video.collapse()
            video.requireView().translationZ = 1f
            currentScreen?.takeIf { it !== video }?.let(transaction::remove)
            transaction.add(R.id.home_container, fragment, tag)
        } else {
            transaction.replace(R.id.home_container, fragment, tag)
        }
        transaction.addToBackStack(tag).commit()
    }
}
