/*
 * Draws a tabbed library screen. The first overload collects state from LibraryViewModel, builds a
 * pager state whose page count follows the tab list, and passes both to the second overload. That
 * overload draws a tab row above a horizontal pager. The tab row and the pager share one
 * PagerState, so tapping a tab scrolls the pager and the highlighted tab follows the pager. Side
 * effects read the same pager state: they report the settled tab to the caller, open an initial
 * page, send analytics, and run work each time the lifecycle owner resumes.
 */
package tv.vhx.lists

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.LocalOverscrollConfiguration
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import tv.vhx.ui.AppTheme

@Composable
fun Library(
    model: LibraryViewModel,
    modifier: Modifier = Modifier,
    onTabSelected: (tab: ListsPagerAdapter.Tab) -> Unit,
) {
    // The pageCount lambda below reads state.tabs, so the pager's page count follows each new
    // state.
    val state by model.state.collectAsState()
    val pagerState = rememberPagerState(pageCount = { state.tabs.size })

    Library(state, modifier, pagerState)

    // Notify about the tab of the settled page
    LaunchedEffect(pagerState.settledPage) {
        // The effect restarts on every settled page, including page 0 on first composition, and
        // getOrNull gives nothing rather than throwing if the index is past the current tab list.
        state.tabs.getOrNull(pagerState.settledPage)?.let(onTabSelected)
    }

    // On resume, refresh the purchase tab
    val scope = rememberCoroutineScope { Dispatchers.IO }
    // Both resume effects launch in this one IO-dispatched scope, and the refresh runs on every
    // resume, not only the first.
    OnLifecycleResumedEffect(scope) { model.refreshPurchaseTab() }
    DismissBadgeEffect(scope)
    AnalyticsEffect(state, pagerState)
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun Library(
    state: LibraryState,
    modifier: Modifier = Modifier,
    pagerState: PagerState = rememberPagerState(pageCount = { state.tabs.size }),
) {
    // Providing null removes the overscroll effect for the tab row and the pager.
    CompositionLocalProvider(LocalOverscrollConfiguration provides null) {
        Column(
            modifier = modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            val scope = rememberCoroutineScope()

            RoundedCornersTabRow(
                tabs = state.tabs.map { stringResource(it.title) },
                selectedTabIndex = pagerState.targetPage,
                onTabSelected = { page -> scope.launch { pagerState.scrollToPage(page) } },
                modifier = Modifier
                    .padding(8.dp)
                    .fillMaxWidth()
                    .wrapContentWidth(align = Alignment.CenterHorizontally)
                    .animateContentSize(),
            )

            HorizontalPager(
                state = pagerState,
                modifier = Modifier
                    .weight(1f)
                    .testTag("lists_pager"),
                beyondViewportPageCount = state.tabs.size,
                pageContent = LibraryPagerContent,
            )

            // Open the initial page
            SelectInitialPageEffect(state.initialPage, pagerState)
        }
    }
}

/**
 * Launch a task to open an initial page
 */
@Composable
private fun SelectInitialPageEffect(initialPage: Int?, pagerState: PagerState) {
    LaunchedEffect(initialPage) {
        // This only runs while the pager is still on page 0, so it does not pull the user away
        // from a page they opened. A null initialPage does nothing.
        if (pagerState.currentPage == 0) {
            initialPage?.let {
                pagerState.animateScrollToPage(it)
            }
        }
    }
}

/**
 * Attach analytics
 */
@Composable
private fun AnalyticsEffect(state: LibraryState, pagerState: PagerState) {
    LaunchedEffect(key1 = state.initialPage) {
        state.trackInitialPage()
    }

    // The value is seeded with the current page, so the first settle on that same page is not
    // tracked.
    val lastSettledPage = remember(pagerState) { mutableIntStateOf(pagerState.currentPage) }
    // rememberUpdatedState lets the keyed effect and the resume observer always call with the
    // latest state.
    val onTrackSettledPage by rememberUpdatedState { index: Int -> state.sendEventForTab(index) }
    // For example, starting on page 0 and swiping to page 2 sends an event for 2 and stores 2. A
    // restart caused only by initialPage sends nothing while the page is unchanged.
    LaunchedEffect(key1 = state.initialPage, key2 = pagerState.settledPage) {
        // Only track when the settled page has changed
        if (lastSettledPage.intValue != pagerState.settledPage) {
            onTrackSettledPage(pagerState.settledPage)
        }
        lastSettledPage.intValue = pagerState.settledPage
    }

    OnLifecycleResumedEffect {
        // Every resume sends an event for the current page, even if it has not changed.
        onTrackSettledPage(pagerState.currentPage)
    }
}

@Composable
private fun DismissBadgeEffect(scope: CoroutineScope) {
    // The launched job is run in the caller's scope on every resume.
    OnLifecycleResumedEffect(scope) { dismissBadge() }
}

/**
 * Run [action] in [scope] each time the lifecycle owner is resumed
 */
@Composable
private fun OnLifecycleResumedEffect(
    scope: CoroutineScope = rememberCoroutineScope { Dispatchers.IO },
    action: suspend () -> Unit,
) {
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keying on the owner means that a new owner gets a fresh observer and the old observer is
    // removed.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                scope.launch { action() }
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
}

@Preview(group = "Lists")
@Composable
fun LibraryPreview() {
    AppTheme {
        // This uses the tab's ordinal as the page index, which matches tabs only when they are
        // listed in entries order.
        val state = LibraryState(initialPage = ListsPagerAdapter.Tab.PURCHASES.ordinal, tabs = ListsPagerAdapter.Tab.entries)
        Library(state, modifier = Modifier.background(Color.White))
    }
}
