package tv.vhx.api.client

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import com.valrebex.player.ott.models.Item
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import java.io.IOException
import java.lang.reflect.Type
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import tv.vhx.VHXApplication
import tv.vhx.api.client.local.VimeoOTTLocalStorage
import tv.vhx.api.models.ExtraFile
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.live.LiveEngagementAuthResponse
import tv.vhx.api.models.live.LiveEvent
import tv.vhx.api.models.product.OTTProduct
import tv.vhx.api.models.video.Video
import tv.vhx.api.models.video.comment.Comment

/**
 * The OTT API: JSON over HTTP at the base URL the preferences hold.
 */
object VimeoOTTApiClient {

    /** Where a request looks first: the local storage, the server, or the storage then the server. */
    enum class FetchPriorityStrategy { LOCAL, REMOTE, COMBINED }

    val gson = Gson()

    /** The videos downloaded for offline viewing. */
    val offlineContentApi = VimeoOTTLocalStorage.OfflineContentStorage()

    val httpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .addInterceptor { chain ->
                val token = VHXApplication.preferences.accessToken
                val request = chain.request().newBuilder()
                if (token != null) request.header("Authorization", "Bearer $token")
                chain.proceed(request.build())
            }
            .addInterceptor(ApiErrorLoggingInterceptor())
            .build()
    }

    /** Sends [request] on an io thread and parses a successful answer as [type]. */
    fun <T : Any> call(request: Request, type: Type): Single<T> = Single.fromCallable<T> {
        httpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw ApiException(response.code, request.url.encodedPath)
            gson.fromJson(response.body!!.charStream(), type)
        }
    }.subscribeOn(Schedulers.io())

    fun <T : Any> get(path: String, type: Type): Single<T> = call(Request.Builder().url(url(path)).build(), type)

    /** Sends a bodiless PUT, POST or DELETE to [path] on an io thread; completes on a 2xx answer. */
    fun send(method: String, path: String): Completable = Completable.fromAction {
        val body = if (method == "DELETE") null else ByteArray(0).toRequestBody()
        httpClient.newCall(Request.Builder().url(url(path)).method(method, body).build()).execute().use { response ->
            if (!response.isSuccessful) throw ApiException(response.code, path)
        }
    }.subscribeOn(Schedulers.io())

    private fun url(path: String) = VHXApplication.preferences.apiBaseUrl.trimEnd('/') + path

    /** An answer outside 2xx. */
    class ApiException(val code: Int, path: String) : IOException("HTTP $code for $path")

    /** A page of items. */
    data class Page<T>(@SerializedName("items") val items: List<T> = emptyList())

    /**
     * The brand's site: its catalogue, and the storage that keeps a copy of it on the device.
     */
    class SiteApiClient(val siteStorage: VimeoOTTLocalStorage) {

        fun collection(id: Long) = CollectionRequest(id)

        fun video(id: Long) = VideoRequest(id)

        fun liveEvent(id: Long) = LiveEventRequest(id)

        fun product(id: Long) = ProductRequest(id)

        /** Whether the item is on the signed-in customer's My List. */
        fun isOnMyList(id: Long): Single<Boolean> =
            VimeoOTTApiClient.get<MyListEntry>("/me/my_list/$id", MyListEntry::class.java).map { it.onMyList }

        /** The items on the signed-in customer's My List. */
        fun myList(): Single<List<Item>> =
            VimeoOTTApiClient.get<Page<JsonObject>>("/me/my_list", object : TypeToken<Page<JsonObject>>() {}.type).map { page ->
                page.items.mapNotNull { entry ->
                    myListTypes[entry["type"]?.asString]?.let { type -> gson.fromJson<Item>(entry["item"], type) }
                }
            }

        private val myListTypes = mapOf("video" to Video::class.java, "collection" to Collection::class.java, "live_event" to LiveEvent::class.java)

        fun addToMyList(id: Long): Completable = send("PUT", "/me/my_list/$id")

        fun removeFromMyList(id: Long): Completable = send("DELETE", "/me/my_list/$id")

        /** Asks to be reminded when the live event starts. */
        fun setReminder(liveEventId: Long): Completable = send("PUT", "/me/reminders/$liveEventId")

        /** Drops the video from the signed-in customer's Continue Watching. */
        fun removeFromContinueWatching(videoId: Long): Completable = send("DELETE", "/me/continue_watching/$videoId")

        private data class MyListEntry(@SerializedName("on_my_list") val onMyList: Boolean = false)

        class CollectionRequest(private val id: Long) {
            /** The collection's video to resume, as the server keeps the customer's progress. */
            fun resume(): Single<Page<Video>> =
                VimeoOTTApiClient.get("/collections/$id/resume", object : TypeToken<Page<Video>>() {}.type)

            fun get(): Single<Collection> = VimeoOTTApiClient.get("/collections/$id", Collection::class.java)

            /** A page (from 1) of the collection's items: videos, collections, live events, products and extra files. */
            fun items(page: Int = 1): Single<List<Item>> = itemsPage(page).map { it.first }

            /** The same page with how many entries the server sent (entries of a type this app doesn't know are left out). */
            fun itemsPage(page: Int): Single<Pair<List<Item>, Int>> =
                VimeoOTTApiClient.get<Page<JsonObject>>("/collections/$id/items?page=$page", object : TypeToken<Page<JsonObject>>() {}.type).map { result ->
                    result.items.mapNotNull { entry ->
                        itemTypes[entry["type"]?.asString]?.let { type -> gson.fromJson<Item>(entry["item"], type) }
                    } to result.items.size
                }

            private val itemTypes = mapOf(
                "video" to Video::class.java, "collection" to Collection::class.java, "live_event" to LiveEvent::class.java,
                "product" to OTTProduct::class.java, "extra_file" to ExtraFile::class.java
            )
        }

        /** The brand's categories, the home's rows. */
        fun categories(): Single<List<Collection>> =
            VimeoOTTApiClient.get<Page<Collection>>("/collections?type=category", object : TypeToken<Page<Collection>>() {}.type).map { it.items }

        class VideoRequest(private val id: Long) {
            private val storage = VimeoOTTLocalStorage.VideoStorage(id)

            /** The server's copy, kept in the local storage too. */
            private fun remote(): Single<Video> =
                VimeoOTTApiClient.get<Video>("/videos/$id", Video::class.java).flatMap { storage.save(it).andThen(Single.just(it)) }

            fun get(strategy: FetchPriorityStrategy): Observable<Video> = when (strategy) {
                FetchPriorityStrategy.LOCAL -> storage.get().toObservable()
                FetchPriorityStrategy.REMOTE -> remote().toObservable()
                FetchPriorityStrategy.COMBINED -> Observable.concat(storage.get().toObservable(), remote().toObservable())
            }

            fun get(): Single<Video> = remote()

            /** A page of the video's comments, newest first. */
            fun comments(page: Int = 1): Single<Page<Comment>> =
                VimeoOTTApiClient.get("/videos/$id/comments?page=$page", object : TypeToken<Page<Comment>>() {}.type)

            fun postComment(content: String): Single<Comment> = call(
                Request.Builder().url(url("/videos/$id/comments"))
                    .post(gson.toJson(mapOf("content" to content)).toRequestBody("application/json".toMediaType())).build(),
                Comment::class.java
            )

            /** One thumbs-up per customer: a second one changes nothing. */
            fun thumbsUp(commentId: Long): Completable = send("PUT", "/videos/$id/comments/$commentId/thumbs_up")

            /** Deletes a comment the customer wrote. */
            fun deleteComment(commentId: Long): Completable = send("DELETE", "/videos/$id/comments/$commentId")
        }

        class LiveEventRequest(private val id: Long) {
            private val storage = VimeoOTTLocalStorage.LiveEventStorage(id)

            private fun remote(): Single<LiveEvent> =
                VimeoOTTApiClient.get<LiveEvent>("/live_events/$id", LiveEvent::class.java).flatMap { storage.save(it).andThen(Single.just(it)) }

            /** LOCAL fails with NoSuchElementException when the device has no copy, so a caller can fall back to REMOTE. */
            fun get(strategy: FetchPriorityStrategy): Observable<LiveEvent> = when (strategy) {
                FetchPriorityStrategy.LOCAL -> storage.get().toSingle().toObservable()
                FetchPriorityStrategy.REMOTE -> remote().toObservable()
                FetchPriorityStrategy.COMBINED -> Observable.concat(storage.get().toObservable(), remote().toObservable())
            }

            /** The live chat, Q&A and polls room of the event, and the token to join it as the customer. */
            fun liveEngagementAuth(): Single<LiveEngagementAuthResponse> =
                VimeoOTTApiClient.get("/live_events/$id/live_engagement", LiveEngagementAuthResponse::class.java)
        }

        class ProductRequest(private val id: Long) {
            fun get(): Single<OTTProduct> = VimeoOTTApiClient.get("/products/$id", OTTProduct::class.java)
        }
    }
}
