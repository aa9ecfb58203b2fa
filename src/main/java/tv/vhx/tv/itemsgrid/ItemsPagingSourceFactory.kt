package tv.vhx.tv.itemsgrid

import android.os.Parcel
import android.os.Parcelable
import androidx.paging.PagingSource
import androidx.paging.PagingState
import com.valrebex.player.ott.models.Item
import io.reactivex.Single
import kotlinx.coroutines.rx2.await
import tv.vhx.controllers.UserController
import tv.vhx.interactors.brand.BrandInteractor

/**
 * Makes the paging source of a grid's items for its [contentType]: a collection's items, or (for the
 * reserved id [PURCHASES_ID]) the signed-in customer's purchases.
 */
class ItemsPagingSourceFactory(private val contentType: ContentType?) {

    /** What a grid lists. */
    sealed class ContentType : Parcelable {
        /** The items of the collection [collectionId]; -3 is the purchases tab. */
        data class Collection(val collectionId: Long) : ContentType() {
            override fun describeContents() = 0
            override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeLong(collectionId)

            companion object {
                @JvmField
                val CREATOR = object : Parcelable.Creator<Collection> {
                    override fun createFromParcel(source: Parcel) = Collection(source.readLong())
                    override fun newArray(size: Int) = arrayOfNulls<Collection>(size)
                }
            }
        }
    }

    fun create(): ItemsPagingSource = ItemsPagingSource { page ->
        when (val type = contentType) {
            is ContentType.Collection -> if (type.collectionId == PURCHASES_ID) {
                UserController.getPurchasesManager()?.items(page)?.map<Pair<List<Item>, Int>> { it.items to it.items.size } ?: Single.just(emptyList<Item>() to 0)
            } else {
                BrandInteractor.siteApiClient.collection(type.collectionId).itemsPage(page)
            }
            null -> Single.just(emptyList<Item>() to 0)
        }
    }

    /**
     * Pages (from 1) of items that [fetch] reads, with how many entries the server sent (a full page
     * has a next one); [itemsCount] is how many were loaded so far.
     */
    class ItemsPagingSource(private val fetch: (page: Int) -> Single<Pair<List<Item>, Int>>) : PagingSource<Int, Item>() {

        @Volatile
        var itemsCount = 0
            private set

        override suspend fun load(params: LoadParams<Int>): LoadResult<Int, Item> = try {
            val page = params.key ?: 1
            val (items, sent) = fetch(page).await()
            itemsCount += items.size
            LoadResult.Page(
                data = items,
                prevKey = null,
                nextKey = if (sent >= PAGE_SIZE) page + 1 else null
            )
        } catch (e: Exception) {
            LoadResult.Error(e)
        }

        override fun getRefreshKey(state: PagingState<Int, Item>): Int? = null
    }

    companion object {
        const val PURCHASES_ID = -3L
        const val PAGE_SIZE = 20
    }
}
