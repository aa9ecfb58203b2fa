package tv.vhx.ui.item.listing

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

/** A page of a list of items, each entry typed ({"type": "video", "item": {…}}), and the list's [total]. */
data class ListedItems(val items: List<Item>, val total: Int)

private data class ListedPage(
    @SerializedName("items") val items: List<JsonObject> = emptyList(),
    @SerializedName("total") val total: Int = 0
)

private val listedTypes = mapOf(
    "video" to Video::class.java,
    "collection" to Collection::class.java,
    "live_event" to LiveEvent::class.java,
    "product" to OTTProduct::class.java,
    "extra_file" to ExtraFile::class.java
)

/** Fetches the list at [path] of the OTT API; entries of a type this app doesn't know are left out. */
fun fetchListedItems(path: String): Single<ListedItems> =
    VimeoOTTApiClient.get<ListedPage>(path, object : TypeToken<ListedPage>() {}.type).map { page ->
        ListedItems(
            items = page.items.mapNotNull { entry ->
                listedTypes[entry["type"]?.asString]?.let { type -> VimeoOTTApiClient.gson.fromJson<Item>(entry["item"], type) }
            },
            total = page.total
        )
    }
