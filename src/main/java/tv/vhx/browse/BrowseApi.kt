package tv.vhx.browse

import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import com.valrebex.player.ott.models.Item
import io.reactivex.Single
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.ExtraFile
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.live.LiveEvent
import tv.vhx.api.models.product.OTTProduct
import tv.vhx.api.models.video.Video

/**
 * The brand's browse page on the OTT API: its categories (featured ones apart, the rest by page),
 * each category's items, the notification banner, and the preview videos of featured cards.
 */
internal object BrowseApi {

    class Page<T>(@SerializedName("items") val items: List<T> = emptyList(), @SerializedName("total") val total: Int = 0)

    class Notification(@SerializedName("message") val message: String? = null)

    class Preview(@SerializedName("url") val url: String = "")

    private val itemTypes = mapOf(
        "video" to Video::class.java,
        "collection" to Collection::class.java,
        "live_event" to LiveEvent::class.java,
        "product" to OTTProduct::class.java,
        "extra_file" to ExtraFile::class.java
    )

    fun featuredCategories(): Single<List<Collection>> =
        VimeoOTTApiClient.get<Page<Collection>>("/browse/featured", object : TypeToken<Page<Collection>>() {}.type).map { it.items }

    fun categories(page: Int, perPage: Int): Single<Page<Collection>> =
        VimeoOTTApiClient.get("/browse?page=$page&per_page=$perPage", object : TypeToken<Page<Collection>>() {}.type)

    /** A page of the category's items, with the category's item count; entries of unknown types are left out. */
    fun items(categoryId: Long, page: Int, perPage: Int): Single<Pair<List<Item>, Int>> =
        VimeoOTTApiClient.get<Page<JsonObject>>("/browse/$categoryId/items?page=$page&per_page=$perPage", object : TypeToken<Page<JsonObject>>() {}.type)
            .map { result ->
                result.items.mapNotNull { entry ->
                    itemTypes[entry["type"]?.asString]?.let { type -> VimeoOTTApiClient.gson.fromJson<Item>(entry["item"], type) }
                } to result.total
            }

    fun notification(): Single<Notification> = VimeoOTTApiClient.get("/browse/notification", Notification::class.java)

    /** Where the preview video streams from. */
    fun previewUrl(videoId: Long): Single<String> =
        VimeoOTTApiClient.get<Preview>("/videos/$videoId/preview", Preview::class.java).map { it.url }
}
