package tv.vhx.search

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.PreviewLightDark
import androidx.paging.PagingData
import androidx.paging.compose.LazyPagingItems
import androidx.paging.compose.collectAsLazyPagingItems
import kotlinx.coroutines.flow.flowOf
import tv.vhx.lists.Listable

/** The search screen's previews, in light and dark. */
@PreviewLightDark
annotation class AppPreviews

/** A full-screen surface for a preview. */
@Composable
internal fun PreviewSurface(content: @Composable () -> Unit) {
    Surface(modifier = Modifier.fillMaxSize(), content = content)
}

/** A fixed list as paged items, for previews. */
@Composable
internal fun List<Listable.Item>.asPagingData(): LazyPagingItems<Listable.Item> =
    remember(this) { flowOf(PagingData.from(this)) }.collectAsLazyPagingItems()
