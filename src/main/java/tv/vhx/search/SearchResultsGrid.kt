package tv.vhx.search

import android.text.format.DateUtils
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.paging.LoadState
import androidx.paging.compose.LazyPagingItems
import com.valrebex.player.ott.models.video.OttVideo
import tv.vhx.R
import tv.vhx.api.models.item.getDescriptionPlainText
import tv.vhx.api.models.item.getListThumbnailOrBlank
import tv.vhx.api.models.video.Video
import tv.vhx.collection.viewholders.VHXListItemHolder.ListItemAction
import tv.vhx.controllers.PlayStateController
import tv.vhx.controllers.access.AccessController
import tv.vhx.lists.Listable
import tv.vhx.ui.compose.ListItem
import tv.vhx.ui.item.ItemContext

/**
 * One page of search results: a grid of [columns] cells, each the item's thumbnail, title and
 * description (with the lock when the customer may not watch the video, a video's length and how
 * much of it was watched) and its options button. A tap reports the item's action with its index
 * and the list's size. [imagePoolingMap] lives as long as the grid's
 * context; the cells' images are pooled by Glide itself.
 */
@Composable
fun SearchResultsGrid(
    columns: Int,
    items: LazyPagingItems<Listable.Item>,
    imagePoolingMap: HashMap<Any, Any>,
    onItemActionCallback: (ListItemAction, Int, Int) -> Unit,
) {
    if (items.loadState.refresh is LoadState.Loading && items.itemCount == 0) {
        SearchDefaults.LoadingIndicator()
        return
    }
    LazyVerticalGrid(columns = GridCells.Fixed(columns), modifier = Modifier.fillMaxSize()) {
        items(count = items.itemCount) { index ->
            val itemContext = items[index]?.itemContext ?: return@items
            val item = itemContext.item
            val video = (item as? Video)?.takeIf { it.liveEvent == null }
            val playState by produceState(PlayStateController.PlayState(0, 0), video?.id) {
                val sync = video?.let { PlayStateController.playStateFor(it.id).subscribe { state -> value = state } }
                awaitDispose { sync?.dispose() }
            }
            Box {
                ListItem(
                    title = item.title.orEmpty(),
                    showLock = item is OttVideo && !AccessController.canWatch(ItemContext(item, itemContext.parent)),
                    thumbUrl = item.getListThumbnailOrBlank().ifEmpty { null },
                    subtitle = item.getDescriptionPlainText()?.ifEmpty { null },
                    progress = playState.run { if (duration > 0) position.toFloat() / duration else 0f },
                    duration = video?.let { DateUtils.formatElapsedTime(it.duration.seconds) },
                    onClick = { onItemActionCallback(ListItemAction.Selected(itemContext), index, items.itemCount) }
                )
                IconButton(
                    onClick = { onItemActionCallback(ListItemAction.OptionsSelected(itemContext), index, items.itemCount) },
                    modifier = Modifier.align(Alignment.TopEnd)
                ) {
                    Icon(
                        painter = painterResource(R.drawable.ic_more),
                        contentDescription = stringResource(R.string.search_item_options_button),
                        tint = MaterialTheme.colorScheme.onBackground
                    )
                }
            }
        }
    }
}
