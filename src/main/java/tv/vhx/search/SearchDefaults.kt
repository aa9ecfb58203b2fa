/*
 * Builds the search screen's Compose pieces: a two-tab pager of paged results, an error message, a
 * greeting empty state, the search-history list, a loading spinner and a filter button. Results is
 * the hub. It gives both paged lists to a pager whose page order matches the tab titles and the
 * tab index constants, and it starts three effects that react to the lists' load state or to the
 * pager settling. The effects share the one PagerState with the tab row. The private top-level
 * helpers hold their logic: hide the keyboard once both lists load, move off an empty tab, and
 * report tab changes to analytics.
 */
package tv.vhx.search

import android.content.res.Configuration
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.spring
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.LocalOverscrollConfiguration
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.LayoutScopeMarker
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import androidx.paging.LoadState
import androidx.paging.compose.LazyPagingItems
import kotlinx.coroutines.launch
import tv.vhx.R
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.bigpicture.BigPictureEvent
import tv.vhx.api.analytics.bigpicture.VxSearchTab
import tv.vhx.collection.viewholders.VHXListItemHolder
import tv.vhx.lists.Listable
import tv.vhx.lists.RoundedCornersTabRow
import tv.vhx.util.Device

// having two tabs (videos and series) is currently hard-coded as is the ordering of those tabs (videos first, then series)
// these constants should only be used for checking the current tab value
private const val VIDEOS_TAB_INDEX = 0
private const val COLLECTIONS_TAB_INDEX = 1

/**
 * Holds the search UI composables in one namespace; none of them keeps state outside Compose.
 */
object SearchDefaults {
    /**
     * Receiver type for the effect helpers, so they are called through the single instance that
     * Results brings into scope with with().
     */
    @LayoutScopeMarker
    interface SearchResultsScope

    private object SearchResultsScopeInstance : SearchResultsScope

    /**
     * Shows tabs and a pager of results when neither list reports a load error, or else one
     * centred no-connection message in place of the whole block.
     */
    @OptIn(ExperimentalFoundationApi::class)
    @Composable
    fun Results(
        videos: LazyPagingItems<Listable.Item>,
        collections: LazyPagingItems<Listable.Item>,
        onItemActionCallback: (VHXListItemHolder.ListItemAction, Int, Int) -> Unit,
        animatedContentScope: AnimatedContentScope,
        modifier: Modifier = Modifier
    ) {
        // Index 0 is videos and 1 is collections, matching titles and the tab index constants; the
        // pager reads a page's list by this index.
        val lists = remember(videos, collections) { listOf(videos, collections) }
        val context = LocalContext.current
        // Keyed on context only, so the titles are read again only when a new context is supplied,
        // not on each recomposition.
        val titles = remember(context) {
            listOf(
                context.getString(R.string.general_item_detail_videos_section_title_text),
                context.getString(R.string.general_item_detail_collections_section_title_text),
            )
        }
        // One failing list is enough to hide both tabs, even if the other list loaded fine.
        val noErrors = !videos.loadState.hasError && !collections.loadState.hasError

        // The page count comes from the titles, so it is 2 and stays equal to lists.size.
        val pagerState = rememberPagerState(pageCount = { titles.size })
        // The coroutine scope belongs to this composable, so an animated tab scroll started from a
        // tap is cancelled when Results leaves the composition.
        val scope = rememberCoroutineScope()

        // The effects run before the error check, so they keep reacting to load state even while
        // only the error message shows.
        with(SearchResultsScopeInstance) {
            DismissKeyboardOnSearchEffect(
                videos = videos,
                collections = collections,
            )
            SelectTabWithContentEffect(
                pagerState = pagerState,
                videos = videos,
                collections = collections
            )
            // Analytics stays off in previews, where the default onEvent would call the real
            // analytics client.
            if (LocalInspectionMode.current.not()) {
                ResultsAnalyticsEffect(
                    pagerState = pagerState
                )
            }
        }

        if (noErrors) {
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.Top),
                modifier = modifier
            ) {
                // selectedTabIndex follows targetPage rather than currentPage, so the highlight
                // jumps to the tapped tab as the scroll starts.
                RoundedCornersTabRow(
                    tabs = titles,
                    selectedTabIndex = pagerState.targetPage,
                    onTabSelected = { index ->
                        scope.launch {
                            pagerState.resultsPageScroll(index)
                        }
                    },
                    // The tab row slides in from above when the results appear
                    modifier = with(animatedContentScope) {
                        // clipToBounds keeps the row from drawing outside its bounds while it
                        // slides in; the lambda starts it one full height above its final place.
                        Modifier
                            .clipToBounds()
                            .padding(top = 16.dp)
                            .animateEnterExit(
                                enter = slideInVertically(spring(stiffness = 200f)) { -it }
                            )
                    }
                )
                // beyondViewportPageCount equals the page count, so with 2 pages the off-screen
                // list stays composed and keeps its scroll position and loaded items.
                HorizontalPager(
                    state = pagerState,
                    modifier = Modifier.fillMaxSize(),
                    beyondViewportPageCount = pagerState.pageCount
                ) { index ->
                    SearchResultsLazyGrid(
                        lazyList = lists[index],
                        onItemActionCallback = onItemActionCallback
                    )
                }
            }
        } else {
            val title = stringResource(R.string.search_no_connection_title_error)
            val message = stringResource(R.string.search_no_connection_message_error)
            // Title and message are joined by a newline into one centred text block.
            Message(text = listOf(title, message).joinToString("\n"))
        }
    }

    /**
     * fillMaxSize then wrapContentSize centres the text in all the space it is given, and the
     * padding keeps 16dp on each side of it.
     */
    @Composable
    internal fun Message(text: String, modifier: Modifier = Modifier) {
        Text(
            text = text,
            modifier = modifier
                .fillMaxSize()
                .wrapContentSize()
                .padding(horizontal = 16.dp),
            color = MaterialTheme.colorScheme.onBackground,
            fontSize = 16.sp,
            textAlign = TextAlign.Center,
            lineHeight = 1.2.em
        )
    }

    /**
     * Each pager page calls this with its own list, so each page remembers its own pooling map.
     */
    @OptIn(ExperimentalFoundationApi::class)
    @Composable
    internal fun SearchResultsLazyGrid(
        lazyList: LazyPagingItems<Listable.Item>,
        onItemActionCallback: (VHXListItemHolder.ListItemAction, Int, Int) -> Unit,
    ) {
        // Column count: a phone in any orientation gets 1, a tablet in portrait gets 1, and only a
        // tablet in landscape gets 2.
        val orientation = LocalConfiguration.current.orientation
        // Two columns only on tablets in landscape
        val columns = if (Device.isTablet().not() || orientation != Configuration.ORIENTATION_LANDSCAPE) {
            1
        } else {
            2
        }

        val context = LocalContext.current
        // Starts empty and is kept across recompositions until the context changes; its use is
        // left to SearchResultsGrid.
        val imagePoolingMap = remember(context) { HashMap<Any, Any>() }
        // A null overscroll configuration turns off the overscroll effect for the grid inside.
        CompositionLocalProvider(value = LocalOverscrollConfiguration provides null) {
            SearchResultsGrid(
                columns = columns,
                items = lazyList,
                imagePoolingMap = imagePoolingMap,
                onItemActionCallback = onItemActionCallback,
            )
        }
    }

    /**
     * Restarts whenever either list's load state changes, and checks again on each restart whether
     * the keyboard should close.
     */
    @Composable
    private fun SearchResultsScope.DismissKeyboardOnSearchEffect(
        videos: LazyPagingItems<*>,
        collections: LazyPagingItems<*>,
    ) {
        val focusManager = LocalFocusManager.current
        LaunchedEffect(videos.loadState, collections.loadState) {
            dismissKeyboardOnSearch(
                videos = videos,
                collections = collections,
                focusManager = focusManager
            )
        }
    }

    /**
     * Each load-state change cancels the previous collector inside selectTabWithContent and starts
     * a new one, so only the newest load state is watched.
     */
    @Composable
    private fun SearchResultsScope.SelectTabWithContentEffect(
        pagerState: PagerState,
        videos: LazyPagingItems<*>,
        collections: LazyPagingItems<*>,
    ) {
        LaunchedEffect(videos.loadState, collections.loadState) {
            selectTabWithContent(
                videos = videos,
                collections = collections,
                pagerState = pagerState
            )
        }
    }

    /**
     * The page counter is seeded with the current page and kept per pagerState, so the first
     * settle on the starting tab sends no event; onEvent can be replaced, for example in tests.
     */
    @Composable
    fun SearchResultsScope.ResultsAnalyticsEffect(
        pagerState: PagerState,
        onEvent: (BigPictureEvent) -> Unit = AnalyticsClient::sendBigPictureEvent,
    ) {
        val currentPageState = remember(pagerState) { mutableIntStateOf(pagerState.currentPage) }
        // Runs once per settled page; settledPage changes only after a swipe or an animated scroll
        // has come to rest.
        LaunchedEffect(pagerState.settledPage) {
            trackPageChanges(
                pagerState = pagerState,
                currentPageState = currentPageState,
                onEvent = onEvent
            )
        }
    }

    /**
     * The 24dp spacing sits between the icon and the text, and the pair is centred vertically in
     * whatever height the caller gives.
     */
    @Composable
    fun EmptyState(
        modifier: Modifier = Modifier
    ) {
        Column(
            modifier = modifier.padding(horizontal = 40.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(24.dp, Alignment.CenterVertically)
        ) {
            Icon(
                painter = painterResource(R.drawable.ic_empty_search),
                contentDescription = null,
                tint = MaterialTheme.colorScheme.onBackground
            )
            Text(
                text = stringResource(R.string.search_greetings_message_text),
                color = MaterialTheme.colorScheme.onBackground,
                textAlign = TextAlign.Center
            )
        }
    }

    /**
     * Each suggestion string is its own lazy-list key, so the list must not hold the same string
     * twice, because lazy keys must be unique.
     */
    @Composable
    fun SearchSuggestions(
        suggestions: List<String>,
        onSelected: (value: String) -> Unit,
        onDeleteSuggestion: (value: String) -> Unit,
        modifier: Modifier = Modifier,
    ) {
        Column(
            modifier = modifier
                .fillMaxSize()
                .padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = stringResource(R.string.search_history_title_text),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp
            )
            LazyColumn(modifier = Modifier) {
                // Select and delete pass the suggestion's text back, not its position, so callers
                // act on the string itself.
                items(suggestions, key = { it }) { suggestion ->
                    SearchSuggestionItem(
                        text = suggestion,
                        onClick = {
                            onSelected(suggestion)
                        },
                        onDelete = {
                            onDeleteSuggestion(suggestion)
                        }
                    )
                }
            }
        }
    }

    /**
     * The text takes all leftover width and is the only part that selects; the circular box at the
     * end is a separate delete target.
     */
    @Composable
    internal fun LazyItemScope.SearchSuggestionItem(text: String, onClick: () -> Unit, onDelete: () -> Unit) {
        Row(
            modifier = Modifier.clip(MaterialTheme.shapes.small),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            Text(
                text = text,
                modifier = Modifier
                    .weight(1f)
                    .clickable(onClick = onClick)
                    .padding(vertical = 12.dp),
                color = MaterialTheme.colorScheme.onBackground,
                fontSize = 14.sp
            )
            Box(
                modifier = Modifier
                    .clip(CircleShape)
                    .clickable(onClick = onDelete)
                    .padding(8.dp),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    painter = painterResource(R.drawable.ic_sync_remove),
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.onBackground
                )
            }
        }
    }

    /**
     * The caller's modifier is applied after the fixed 32dp size, so it can add to the spinner but
     * cannot undo the fill-and-centre step.
     */
    @Composable
    internal fun LoadingIndicator(modifier: Modifier = Modifier) {
        CircularProgressIndicator(
            modifier = Modifier
                .fillMaxSize()
                .wrapContentSize()
                .size(32.dp)
                .then(modifier),
            color = MaterialTheme.colorScheme.onBackground,
        )
    }

    /**
     * The 40dp Spacer is emitted next to the Row, not inside it, so the caller's layout receives
     * two children.
     */
    @Composable
    fun FilterButton(
        onClick: () -> Unit,
        modifier: Modifier = Modifier
    ) {
        // The background is drawn with the circle shape before clipping, and the clip comes before
        // clickable so the press ripple stays inside the circle.
        Row(
            modifier = modifier
                .background(color = MaterialTheme.colorScheme.surfaceVariant, shape = CircleShape)
                .clip(CircleShape)
                .clickable(onClick = onClick)
                .padding(8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Icon(
                painter = painterResource(R.drawable.ic_search_filters),
                contentDescription = null,
                tint = MaterialTheme.colorScheme.onBackground
            )
            // animateContentSize animates the label's size whenever its text changes size.
            Text(
                text = stringResource(R.string.search_filter_button_title_text),
                modifier = Modifier.animateContentSize(),
                color = MaterialTheme.colorScheme.onSurface,
                fontWeight = FontWeight.SemiBold
            )
        }
        Spacer(Modifier.height(40.dp))
    }
}

/** Pages the results to [page], as a tab tap asks. */
internal suspend fun PagerState.resultsPageScroll(page: Int) = animateScrollToPage(page)

/** Both lists have loaded (neither is refreshing). */
private fun loaded(videos: LazyPagingItems<*>, collections: LazyPagingItems<*>): Boolean =
    videos.loadState.refresh is LoadState.NotLoading && collections.loadState.refresh is LoadState.NotLoading

/** Once a search's results have loaded, the keyboard goes away. */
private fun dismissKeyboardOnSearch(videos: LazyPagingItems<*>, collections: LazyPagingItems<*>, focusManager: FocusManager) {
    // Runs on each load-state change and clears focus whenever both refreshes are NotLoading, so a
    // later reload that finishes closes the keyboard again.
    if (loaded(videos, collections)) focusManager.clearFocus()
}

/** Once loaded, a tab without results gives way to the other tab when that one has some. */
private suspend fun selectTabWithContent(videos: LazyPagingItems<*>, collections: LazyPagingItems<*>, pagerState: PagerState) {
    // While either list is still refreshing, this returns at once; the effect restarts on the next
    // load-state change.
    if (!loaded(videos, collections)) return
    // The lists' items can follow their load state a frame later, so their counts are watched.
    snapshotFlow { videos.itemCount to collections.itemCount }.collect { (videoCount, collectionCount) ->
        val page = pagerState.currentPage
        when {
            page == VIDEOS_TAB_INDEX && videoCount == 0 && collectionCount > 0 -> pagerState.resultsPageScroll(COLLECTIONS_TAB_INDEX)
            page == COLLECTIONS_TAB_INDEX && collectionCount == 0 && videoCount > 0 -> pagerState.resultsPageScroll(VIDEOS_TAB_INDEX)
        }
    }
}

/** Reports the tab the results settled on when it is another than the one reported last. */
private fun trackPageChanges(pagerState: PagerState, currentPageState: MutableIntState, onEvent: (BigPictureEvent) -> Unit) {
    // The tab is read from settledPage, so pages passed over during a swipe are never reported.
    val page = pagerState.settledPage
    if (page == currentPageState.intValue) return
    currentPageState.intValue = page
    // Any page other than the videos index is reported as Collections; tab moves made by
    // selectTabWithContent are reported the same way as user swipes.
    onEvent(BigPictureEvent.SearchTabSelected(if (page == VIDEOS_TAB_INDEX) VxSearchTab.Videos else VxSearchTab.Collections))
}

