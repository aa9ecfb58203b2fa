/*
 * Builds the search screen with Compose. The stateful Search collects filter state, screen state
 * and two paging flows from SearchViewModel, then passes plain values and callbacks to the
 * stateless Search overload, which lays out the field and a content area. The query text is held
 * locally. The view model learns of it only on a search action, a suggestion tap, a cancel or a
 * suggestion deletion. The screen state switches the content between suggestions, an empty
 * greeting and paged results, while a filter button fades in at the bottom once filters exist.
 * Three previews drive the stateless overload with sample content.
 */
package tv.vhx.search

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.paging.compose.collectAsLazyPagingItems
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.video.Video
import tv.vhx.collection.viewholders.VHXListItemHolder
import tv.vhx.lists.Listable
import tv.vhx.ui.AppTheme
import tv.vhx.ui.item.ItemContext

/**
 * Stateful entry point that connects the view model to the stateless layout and forwards list item
 * actions unchanged to the caller.
 */
@Composable
fun Search(
    modifier: Modifier = Modifier,
    model: SearchViewModel = viewModel(),
    onFiltersClick: () -> Unit,
    onItemAction: (VHXListItemHolder.ListItemAction, Int, Int) -> Unit
) {
    // Until the flows emit, the screen starts from an empty SearchFiltersState and
    // SearchState.Empty, so the first frame shows suggestions or the greeting. Collection pauses
    // while the lifecycle is below started.
    val searchFiltersState by model.searchFiltersState.collectAsStateWithLifecycle(SearchFiltersState())
    val searchScreenState by model.searchScreenState.collectAsStateWithLifecycle(SearchState.Empty())

    // rememberSaveable keeps the typed query across configuration changes. Typing only updates
    // this local value, so no search runs until an action is taken.
    var query by rememberSaveable { mutableStateOf("") }
    val focusManager = LocalFocusManager.current
    val videoPagingItems = model.videoPagingData.collectAsLazyPagingItems()
    val collectionPagingItems = model.collectionPagingData.collectAsLazyPagingItems()
    // This is true when either the video or the collection list reports a load error. It is
    // recomputed on each recomposition, and every search call receives the current value.
    val errorState = videoPagingItems.loadState.hasError || collectionPagingItems.loadState.hasError

    // Hands off to the stateless overload. hasResults is derived only from whether the screen
    // state is Results.
    Search(
        query = query,
        hasResults = searchScreenState is SearchState.Results,
        onQueryChange = { query = it },
        onSearchAction = { model.search(query, errorState) },
        onCancel = { model.cancelSearch() },
        modifier = modifier,
        content = {
            // The screen state animates in and out, and each branch gets its own copy of it.
            AnimatedContent(
                targetState = searchScreenState,
                contentKey = { it.animatedContentKey },
                label = "SearchContent"
            ) { screenState ->
            when (screenState) {
                is SearchState.Empty -> {
                    // With no suggestions, the empty state shows its greeting.
                    screenState.suggestions.takeIf { it.isNotEmpty() }?.let { suggestions ->
                        SearchDefaults.SearchSuggestions(
                            suggestions = suggestions,
                            onSelected = {
                                model.search(it, errorState)
                                query = it
                                focusManager.clearFocus()
                            },
                            onDeleteSuggestion = { model.deleteRecentSearch(it) }
                        )
                    } ?: SearchDefaults.EmptyState()
                }

                is SearchState.Results -> {
                    // The enclosing AnimatedContent scope is passed down, so the results can tie
                    // their own animations to this content transition.
                    SearchDefaults.Results(
                        videos = videoPagingItems,
                        collections = collectionPagingItems,
                        onItemActionCallback = onItemAction,
                        animatedContentScope = this
                    )
                }
            }
            }
        },
        cancelContent = {
            AnimatedVisibility(
                visible = searchFiltersState.hasFilters,
                modifier = Modifier.padding(bottom = 16.dp),
                enter = fadeIn() + slideInVertically { it / 2 },
                exit = fadeOut()
            ) {
                Spacer(modifier = Modifier.height(4.dp))
                // The click only calls onFiltersClick. Whether the button is visible depends
                // solely on hasFilters from the collected filter state.
                SearchDefaults.FilterButton(onClick = onFiltersClick)
            }
        }
    )
}

/**
 * Stateless layout: everything it shows comes in through parameters, which lets the previews
 * render it without a view model.
 */
@Composable
fun Search(
    query: String,
    hasResults: Boolean,
    onQueryChange: (String) -> Unit,
    onSearchAction: () -> Unit,
    onCancel: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit = {},
    cancelContent: @Composable (() -> Unit)? = null,
) {
    // The top spacer and the field take their natural height, and the weighted Box below them
    // takes the rest.
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.SpaceBetween,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Spacer(Modifier.height(16.dp))
        // The field is capped at 488dp wide and centered by the column's horizontal alignment, so
        // on wide screens it stays narrow in the middle.
        SearchField(
            query,
            hasResults,
            onQueryChange,
            onSearchAction,
            onCancel,
            modifier = Modifier
                .padding(horizontal = 16.dp)
                .widthIn(max = 488.dp)
        )
        // weight(1f) gives this Box all height left below the field. Content that does not fill
        // the Box is centered in it.
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            // content has a ColumnScope receiver, so it is called with the outer Column's scope
            // explicitly, because the implicit receiver here is the BoxScope.
            content(this@Column)
            cancelContent?.let {
                // This overlay fills the same area but wraps its child to the bottom center.
                // Because it is drawn after content, cancelContent sits on top of the content at
                // the bottom edge.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .wrapContentSize(Alignment.BottomCenter),
                    contentAlignment = Alignment.TopStart
                ) {
                    cancelContent()
                }
            }
        }
    }
}

/**
 * Shows the bare layout with an empty query and an empty content lambda.
 */
@AppPreviews
@Composable
private fun SearchEmptyPreview() {
    AppTheme {
        Surface(modifier = Modifier.fillMaxSize()) {
            Search(
                query = "",
                onQueryChange = {},
                onSearchAction = {},
                onCancel = {},
                hasResults = false
            ) {

            }
        }
    }
}

/**
 * Shows three fixed suggestions with no-op callbacks.
 */
@AppPreviews
@Composable
private fun SearchSuggestionsPreview() {
    AppTheme {
        PreviewSurface {
            Search(
                query = "",
                onQueryChange = {},
                onSearchAction = {},
                onCancel = {},
                hasResults = false
            ) {
                SearchDefaults.SearchSuggestions(
                    listOf(
                        "Animated",
                        "Comedy",
                        "Documentary"
                    ),
                    onSelected = {

                    },
                    onDeleteSuggestion = {}
                )
            }
        }
    }
}

/**
 * Shows sample result lists under a filled-in query.
 */
@AppPreviews
@Composable
private fun SearchResultsPreview() {
    AppTheme {
        PreviewSurface {
            Search(
                query = "Planet Earth",
                onQueryChange = {},
                onSearchAction = {},
                onCancel = {},
                hasResults = false
            ) {
                // The Unit target never changes, so this AnimatedContent only supplies the
                // AnimatedContentScope that Results needs.
                AnimatedContent(targetState = Unit, label = "SearchResultsPreview") {
                    // The sample videos and collections are wrapped as Listable items and
                    // converted with asPagingData.
                    SearchDefaults.Results(
                        videos = listOf(
                            Video(title = "Planet Earth"),
                            Video(title = "Planet Earth II"),
                        ).map { Listable.Item(ItemContext(it)) }.asPagingData(),
                        collections = listOf(
                            Collection(title = "Sample Studio Documentaries"),
                            Collection(title = "Sample Studio Documentaries"),
                        ).map { Listable.Item(ItemContext(it)) }.asPagingData(),
                        onItemActionCallback = { _, _, _ -> },
                        animatedContentScope = this
                    )
                }
            }
        }
    }
}
