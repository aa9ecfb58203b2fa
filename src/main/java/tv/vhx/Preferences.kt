package tv.vhx

import android.content.Context
import androidx.core.content.edit
import com.google.gson.Gson
import tv.vhx.api.models.subscription.UserSubscriptionInfo
import tv.vhx.billing.UnsentReceiptData

/**
 * The app's settings and the signed-in customer's data, kept in shared preferences.
 */
class Preferences(context: Context) {

    private val prefs = context.getSharedPreferences(NAME, Context.MODE_PRIVATE)
    private val gson = Gson()

    /** The OTT API's base URL: a setting, so that a build or a test points the app at its server. */
    var apiBaseUrl: String
        get() = prefs.getString(KEY_API_BASE_URL, null) ?: VHXApplication.getString(R.string.api_base_url)
        set(value) = prefs.edit { putString(KEY_API_BASE_URL, value) }

    /** The signed-in customer's OAuth token; null while signed out. */
    var accessToken: String?
        get() = prefs.getString(KEY_ACCESS_TOKEN, null)
        set(value) = prefs.edit { putString(KEY_ACCESS_TOKEN, value) }

    var userName: String?
        get() = prefs.getString(KEY_USER_NAME, null)
        set(value) = prefs.edit { putString(KEY_USER_NAME, value) }

    var userSubscriptionInfo: UserSubscriptionInfo?
        get() = prefs.getString(KEY_SUBSCRIPTION, null)?.let { gson.fromJson(it, UserSubscriptionInfo::class.java) }
        set(value) = prefs.edit { putString(KEY_SUBSCRIPTION, value?.let(gson::toJson)) }

    /** How long a locally kept continue-watching entry stays valid. */
    var continueWatchingExpirationDays: Int
        get() = prefs.getInt(KEY_CONTINUE_WATCHING_DAYS, DEFAULT_CONTINUE_WATCHING_DAYS)
        set(value) = prefs.edit { putInt(KEY_CONTINUE_WATCHING_DAYS, value) }

    var useLightTheme: Boolean
        get() = prefs.getBoolean(KEY_LIGHT_THEME, false)
        set(value) = prefs.edit { putBoolean(KEY_LIGHT_THEME, value) }

    /** Browsing without an account was chosen at the start gate. */
    var browsingEnabled: Boolean
        get() = prefs.getBoolean(KEY_BROWSING_ENABLED, false)
        set(value) = prefs.edit { putBoolean(KEY_BROWSING_ENABLED, value) }

    /** The e-mail the sign-in gate was given last. */
    var subscriptionEmail: String?
        get() = prefs.getString(KEY_SUBSCRIPTION_EMAIL, null)
        set(value) = prefs.edit { putString(KEY_SUBSCRIPTION_EMAIL, value) }

    /** Play the next video when one ends, and a picked video at once. */
    var autoplay: Boolean
        get() = prefs.getBoolean(KEY_AUTOPLAY, true)
        set(value) = prefs.edit { putBoolean(KEY_AUTOPLAY, value) }

    /** How long (ms) before autoplay starts the next video. */
    var autoplayDelay: Int
        get() = prefs.getInt(KEY_AUTOPLAY_DELAY, DEFAULT_AUTOPLAY_DELAY)
        set(value) = prefs.edit { putInt(KEY_AUTOPLAY_DELAY, value) }

    /** Keep playing the sound while the app is in the background. */
    var backgroundAudio: Boolean
        get() = prefs.getBoolean(KEY_BACKGROUND_AUDIO, false)
        set(value) = prefs.edit { putBoolean(KEY_BACKGROUND_AUDIO, value) }

    /** Go on through the playlist when a video ends. */
    var continuousPlayback: Boolean
        get() = prefs.getBoolean(KEY_CONTINUOUS_PLAYBACK, true)
        set(value) = prefs.edit { putBoolean(KEY_CONTINUOUS_PLAYBACK, value) }

    val userNameOrEmpty: String
        get() = userName.orEmpty()

    @JvmName("useLightThemeOf")
    fun getUseLightTheme(): Boolean = useLightTheme

    /** A store purchase whose receipt the server has not taken yet. */
    fun getUnsentReceiptData(): UnsentReceiptData? =
        prefs.getString(KEY_UNSENT_RECEIPT, null)?.let { gson.fromJson(it, UnsentReceiptData::class.java) }

    fun setUnsentReceiptData(receipt: UnsentReceiptData?) = prefs.edit { putString(KEY_UNSENT_RECEIPT, receipt?.let(gson::toJson)) }

    val isLoggedIn: Boolean
        get() = accessToken != null

    @JvmName("isLoggedInNow")
    fun isLoggedIn(): Boolean = isLoggedIn

    /** Forgets the signed-in customer. */
    fun clearCustomer() = prefs.edit {
        remove(KEY_ACCESS_TOKEN)
        remove(KEY_USER_NAME)
        remove(KEY_SUBSCRIPTION)
    }

    private companion object {
        const val NAME = "preferences"
        const val KEY_API_BASE_URL = "api_base_url"
        const val KEY_ACCESS_TOKEN = "access_token"
        const val KEY_USER_NAME = "user_name"
        const val KEY_SUBSCRIPTION = "user_subscription_info"
        const val KEY_CONTINUE_WATCHING_DAYS = "continue_watching_expiration_days"
        const val KEY_LIGHT_THEME = "use_light_theme"
        const val KEY_BROWSING_ENABLED = "browsing_enabled"
        const val KEY_SUBSCRIPTION_EMAIL = "subscription_email"
        const val KEY_UNSENT_RECEIPT = "unsent_receipt"
        const val DEFAULT_CONTINUE_WATCHING_DAYS = 30
        const val KEY_AUTOPLAY = "autoplay"
        const val KEY_AUTOPLAY_DELAY = "autoplay_delay"
        const val KEY_BACKGROUND_AUDIO = "background_audio"
        const val KEY_CONTINUOUS_PLAYBACK = "continuous_playback"
        const val DEFAULT_AUTOPLAY_DELAY = 3000
    }
}
