/*
 * Turns tracked events into envelopes and sends them through the API one event name at a time,
 * using the local event cache as a fallback. track groups the events by name, builds one envelope
 * per event with createEnvelope, and hands each group to send, which turns thrown errors into a
 * Failure. Whether events are written to or removed from the cache depends on whether the whole
 * batch came from the cache. Fresh events are cached when sending fails or global data is not
 * ready, and cached events are deleted only after their group is sent. The HTTP client built in
 * the companion sets a read timeout, optional body logging, a connectivity check and fixed
 * User-Agent and Authorization headers.
 */
package com.valrebex.bigpicturesdk.interactions.services

import android.content.Context
import com.valrebex.bigpicturesdk.config.Configuration
import com.valrebex.bigpicturesdk.db.LocalEnvelopeConverter
import com.valrebex.bigpicturesdk.db.dao.EventDao
import com.valrebex.bigpicturesdk.db.entity.EventEntry
import com.valrebex.bigpicturesdk.interactions.exception.Failure
import com.valrebex.bigpicturesdk.interactions.functional.Either
import com.valrebex.bigpicturesdk.utils.exception.NoConnectivityException
import com.valrebex.bigpicturesdk.utils.extension.currentTimeMillis
import com.valrebex.bigpicturesdk.utils.globalinfo.PlatformInfoProvider
import com.valrebex.bigpicturesdk.utils.globalinfo.toEvent
import com.valrebex.bigpicturesdk.utils.globalinfo.toEventInfo
import com.valrebex.bigpicturesdk.utils.platform.ConnectivityInterceptor
import com.valrebex.bigpicturesdk.utils.platform.HttpHeadersInterceptor
import com.valrebex.bigpicturesdk.utils.platform.NetworkHandler
import io.sentry.android.core.SentryLogcatAdapter
import io.swagger.client.apis.BigPictureApi
import io.swagger.client.infrastructure.ClientException
import io.swagger.client.models.Envelope
import io.swagger.client.models.Event
import io.swagger.client.models.Tracker
import java.util.UUID
import java.util.concurrent.TimeUnit
import okhttp3.Headers
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

/**
 * The [Service] that wraps the [BigPictureApi]. It sends events and creates [Envelope]s.
 */
class FresnelService(
    private val context: Context,
    internal val configuration: Configuration,
    private val platformInfoProvider: PlatformInfoProvider,
    private var bigPictureApi: BigPictureApi = if (configuration.fresnelBaseUrl == null) {
        /**
         * Without a configured base URL, the API's default base path is used; both branches build
         * the same client.
         */
        BigPictureApi(
            client = buildHttpClient(
                context = context,
                configuration = configuration,
                platformInfoProvider = platformInfoProvider
            )
        )
    } else {
        BigPictureApi(
            basePath = configuration.fresnelBaseUrl,
            client = buildHttpClient(
                context = context,
                configuration = configuration,
                platformInfoProvider = platformInfoProvider
            )
        )
    }
) : Service {

    // Returns Right unless a group fails to send, in which case it returns the Left of the last
    // failed group; later groups are still attempted.
    override fun track(events: List<EventConvertible>, cache: EventDao): Either<Failure, Unit> {
        val dataReady = configuration.globalAttributesProvider.isAllDataReady()

        val global = configuration.globalAttributesProvider
            .createGlobalData()
            .toEvent()

        // This is true for an empty list and false for a mixed batch, so a mixed batch follows the
        // fresh-event path: failures are cached and nothing is deleted.
        val isAllFromCache = events.all { it is EventEntry }

        val groupedEvents = events.groupBy { it.name }

        // Every envelope is built before any send, and an event without a version makes
        // requireNotNull throw here, outside send's error handling.
        val envelopes = groupedEvents.mapValues { groupedEvent ->
            groupedEvent.value.map { it.createEnvelope(global) }
        }

        var responseEither: Either<Failure, Unit> = Either.Right(Unit)

        envelopes.forEach { entry ->

            if (dataReady) {
                send(entry.key, entry.value)
                    .either({ failure ->
                        if (configuration.enableDebugLogging) {
                            SentryLogcatAdapter.e(TAG, "Event ${entry.key} was not sent. $failure")
                        }
                        // Events read from the cache are already stored there, so only fresh
                        // events are inserted on failure.
                        if (!isAllFromCache) {
                            addToCache(cache, entry)
                        }
                        responseEither = Either.Left(failure)
                    }) {

                        // Cached rows are removed only after their group is accepted; getValue
                        // cannot miss because envelopes was mapped from groupedEvents.
                        if (isAllFromCache) {
                            val cachedEvents = groupedEvents.getValue(entry.key)
                            cache.delete(cachedEvents, type(this))
                        }
                    }
            } else {
                // When global data is not ready, nothing is sent and the result stays Right, while
                // fresh events wait in the cache.
                if (!isAllFromCache) {
                    addToCache(cache, entry)
                }
            }
        }

        return responseEither
    }

    // Replaces the API that later send calls use.
    fun initWithService(service: BigPictureApi) {
        bigPictureApi = service
    }

    private fun addToCache(
        cache: EventDao,
        entry: Map.Entry<String, List<Envelope>>
    ) {
        // Each envelope is turned back into a cache entry, so a later retry rebuilds it from the
        // stored JSON.
        cache.insert(entry.value.map { it.createEventConvertible().convert(type(this)) })
    }

    /**
     * Sends the events sharing one name; any error thrown while sending is turned into a [Failure].
     */
    private fun send(name: String, events: List<Envelope>): Either<Failure, Unit> =
        try {
            // request only wraps the value it is given, and sendEvent runs as its argument, so any
            // exception sendEvent throws is caught below.
            request(
                bigPictureApi.sendEvent(events.toTypedArray(), "https://videoservice.example", name)
            )
        } catch (e: Throwable) {
            SentryLogcatAdapter.e(TAG, "Unexpected exception caught.", e)
            // A missing exception message falls back to a generic text, so Failure never gets a
            // null message.
            when (e) {
                is NoConnectivityException -> Either.Left(Failure.NetworkConnection())
                is ClientException -> Either.Left(Failure.ClientError(e.message ?: "Client error"))
                else -> Either.Left(Failure.ServerError(e.message ?: "Server error"))
            }
        }

    private fun <T> request(call: T): Either<Failure, T> {
        return Either.Right(call)
    }

    private fun EventConvertible.createEnvelope(global: Event): Envelope {
        val version: Int = if (this is EventEntry) {
            // A cached entry reads its version from its stored JSON, and a fresh event must carry
            // an Int under __version; if either is missing, IllegalArgumentException is thrown.
            requireNotNull(LocalEnvelopeConverter.eventFromJson(this.payload)?.version) {
                "__version required."
            }
        } else {
            requireNotNull(this.payload?.get("__version") as Int?) {
                "__version required."
            }
        }

        val payload: Map<String, Any?>? = if (this is EventEntry) {
            LocalEnvelopeConverter.eventFromJson(this.payload)?.fields?.toPayload()
        } else {
            this.payload
        }

        val event = if (this is EventEntry) {
            // A cached entry's stored global data goes through updateEventIfNeeded; fresh events,
            // or a cached entry whose global data can't be read, get the current global.
            LocalEnvelopeConverter.globalFromJson(this.payload)?.let {
                configuration.globalAttributesProvider.updateEventIfNeeded(it.toEventInfo()).toEvent()
            }
        } else {
            null
        } ?: global

        val now = currentTimeMillis()
        // A cached event keeps the creation time stored with it. An event without a Long creation
        // time is stamped with the queue time, so createdAt and queuedAt then match.
        val createdAt = (if (this is EventEntry) {
            LocalEnvelopeConverter.eventFromJson(this.payload)?.createdAt
        } else {
            payload?.get("__created_at") as? Long
        }) ?: now

        // Each call draws a new UUID, so resending a cached event gives a different envelope id.
        // sentAt repeats createdAt instead of the send time, and a null payload becomes
        // empty-string fields.
        return Envelope(
            uuid = UUID.randomUUID().toString(),
            queuedAt = now,
            event = Event(
                name = this.name,
                createdAt = createdAt,
                version = version,
                // Non-cached events carry version and creation time inside their payload; strip them from a copy
                fields = (if (this is EventEntry) payload else payload?.toMutableMap()?.apply {
                    remove("__version")
                    remove("__created_at")
                }) ?: ""
            ),
            tracker = Tracker(
                name = TRACKER_NAME,
                version = "1.5.0"
            ),
            sentAt = createdAt,
            global = event
        )
    }

    companion object {
        private const val TAG = "FresnelService"
        private const val TRACKER_NAME = "bigpicture-client-android"

        private fun buildHttpClient(
            builder: OkHttpClient.Builder = OkHttpClient.Builder(),
            context: Context,
            configuration: Configuration,
            platformInfoProvider: PlatformInfoProvider
        ): OkHttpClient.Builder {
            // Interceptors run in the order added: optional body logging first, then the
            // connectivity check, then the fixed headers.
            builder.readTimeout(60, TimeUnit.SECONDS)

            if (configuration.enableDebugLogging) {
                builder.addInterceptor(
                    HttpLoggingInterceptor().apply {
                        level = HttpLoggingInterceptor.Level.BODY
                    }
                )
            }

            builder.addInterceptor(ConnectivityInterceptor(NetworkHandler(context)))

            val headers = Headers.Builder()

            // addUnsafeNonAscii skips OkHttp's ASCII check, so a device name with non-ASCII
            // characters does not throw here.
            headers.addUnsafeNonAscii(
                "User-Agent",
                configuration.userAgent ?: configuration.defaultUserAgent(platformInfoProvider)
            )
            // Without a token, no Authorization header is sent.
            configuration.authorizationToken?.let {
                headers.addUnsafeNonAscii(
                    "Authorization",
                    "Bearer $it"
                )
            }

            builder.addInterceptor(
                HttpHeadersInterceptor(
                    headers = headers.build()
                )
            )

            // The builder is returned unbuilt and passed to BigPictureApi as its client.
            return builder
        }

        /**
         * For example, API level 33, manufacturer Acme and model X1 give a value ending in
         * "Android/33.0.0 Acme; X1".
         */
        private fun Configuration.defaultUserAgent(platformInfoProvider: PlatformInfoProvider) =
            "Vimeo/${appVersion.version.fullVersion} Android/${platformInfoProvider.apiLevel}.0.0 " +
                "${platformInfoProvider.deviceManufacturer}; ${platformInfoProvider.deviceModel}"
    }
}
