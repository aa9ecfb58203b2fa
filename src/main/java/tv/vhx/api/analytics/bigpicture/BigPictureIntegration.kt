package tv.vhx.api.analytics.bigpicture

import android.content.Context
import com.valrebex.bigpicturesdk.config.AppVersion
import com.valrebex.bigpicturesdk.config.Configuration
import com.valrebex.bigpicturesdk.config.Version
import com.valrebex.bigpicturesdk.db.dao.EventDao
import com.valrebex.bigpicturesdk.interactions.services.EventConvertible
import com.valrebex.bigpicturesdk.interactions.services.FresnelService
import com.valrebex.bigpicturesdk.interactions.services.type
import com.valrebex.bigpicturesdk.utils.globalinfo.GlobalAttributesProvider
import com.valrebex.bigpicturesdk.utils.globalinfo.PlatformInfoProvider
import io.reactivex.Completable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.AnalyticsIntegration
import tv.vhx.api.analytics.models.AnalyticsEvent
import tv.vhx.util.Device

/**
 * Sends [BigPictureEvent]s to the BigPicture event service at the app's API base URL (a setting)
 * through [FresnelService], off the main thread and in order. What cannot be sent waits in the
 * device's event cache and is sent again, before newer events, the next time.
 */
class BigPictureIntegration(private val context: Context) : AnalyticsIntegration<BigPictureEvent>() {

    private val cache = EventDao(context)
    private val platformInfo = PlatformInfoProvider()
    private val appVersion = AppVersion(
        Version(context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "0")
    )
    private val globalAttributes = GlobalAttributesProvider {
        mapOf(
            "app_version" to appVersion.version.fullVersion,
            "platform" to Device.type.name.lowercase(),
            "logged_in" to VHXApplication.preferences.isLoggedIn
        )
    }
    private var service: FresnelService? = null

    override fun trackEvent(event: AnalyticsEvent) {
        if (event is BigPictureEvent) track(listOf(event))
    }

    override fun track(parsedEvents: List<*>) {
        val events = parsedEvents.filterIsInstance<BigPictureEvent>()
        Completable.fromAction { send(events) }
            .subscribeOn(Schedulers.single())
            .subscribeBy(onError = AnalyticsClient::logException)
    }

    private fun send(events: List<EventConvertible>) {
        val service = service()
        val cached = cache.get(type(service))
        if (cached.isNotEmpty()) service.track(cached, cache)
        service.track(events, cache)
    }

    /** The service for the base URL set now; a changed setting gets a new one. */
    private fun service(): FresnelService {
        val baseUrl = VHXApplication.preferences.apiBaseUrl
        return service?.takeIf { it.configuration.fresnelBaseUrl == baseUrl }
            ?: FresnelService(context, Configuration(appVersion, globalAttributes, fresnelBaseUrl = baseUrl), platformInfo)
                .also { service = it }
    }
}
