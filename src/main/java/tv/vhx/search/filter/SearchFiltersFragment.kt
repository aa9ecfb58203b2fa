/*
 * Shows the search filters as a Compose screen inside a fragment that shares the search screen's
 * activity-scoped SearchViewModel. The model drives everything. SearchFilters reads
 * filterScreenState for the filter list, the choices, the load state and the result count. Clear,
 * retry and option taps are sent back to the model. Only one filter is expanded at a time, and
 * FilterOptions pages that filter's options through the model and ticks the chosen ones.
 */
package tv.vhx.search.filter

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.paging.compose.collectAsLazyPagingItems
import tv.vhx.BaseFragment
import tv.vhx.R
import tv.vhx.api.analytics.Screen
import tv.vhx.search.SearchDefaults
import tv.vhx.search.SearchViewModel
import tv.vhx.search.models.SearchFilter
import tv.vhx.ui.AppTheme

/**
 * The search filters, over the search screen: the site's filters, each opening its options to
 * choose from; each choice narrows the results at once. It shows how many results the choice
 * leaves, goes back to them, or clears every choice.
 */
class SearchFiltersFragment : BaseFragment() {

    override val screen: Screen = Screen.SEARCH

    /** The search screen's model, whose results the choices narrow. */
    private val model: SearchViewModel by activityViewModels()

    /**
     * Filters are requested only on first creation, not when the fragment is recreated from saved
     * state.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) model.loadFilters()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        ComposeView(inflater.context).apply {
            // Disposes the composition when the fragment's view lifecycle is destroyed, not merely
            // when the view is detached.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {
                AppTheme {
                    Surface(modifier = Modifier.fillMaxSize()) {
                        // Showing results just pops this fragment off the back stack, leaving the
                        // model's narrowed results to the screen underneath.
                        SearchFilters(model = model, onShowResults = { parentFragmentManager.popBackStack() })
                    }
                }
            }
        }

    override fun onDestroy() {
        super.onDestroy()
        // The options are paged again the next time the filters open.
        model.clearFilterOptionsPagingDataMap()
    }
}

@Composable
internal fun SearchFilters(model: SearchViewModel, onShowResults: () -> Unit) {
    // Until the flow emits, a default FiltersScreenState is shown.
    val state by model.filterScreenState.collectAsStateWithLifecycle(SearchViewModel.FiltersScreenState())
    // The one expanded filter, or null when all are collapsed; it is held with remember, so it
    // resets if the composition is recreated.
    var openFilter by remember { mutableStateOf<SearchFilter?>(null) }
    // The results page on under the filters, so the count shown follows each choice.
    model.videoPagingData.collectAsLazyPagingItems()
    model.collectionPagingData.collectAsLazyPagingItems()

    Column(modifier = Modifier.fillMaxSize()) {
        Row(modifier = Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = stringResource(R.string.search_filters_title_text),
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.titleLarge
            )
            // Enabled only when some filter has at least one chosen option; filters mapped to
            // empty sets don't count.
            TextButton(onClick = { model.clearFilters() }, enabled = state.selectedFilters.values.any { it.isNotEmpty() }) {
                Text(stringResource(R.string.search_filters_clear_button))
            }
        }
        val error = state.filtersLoadError
        // Branch order matters: while loading, the spinner shows even if an earlier error is still
        // set.
        when {
            state.isLoadingFilters -> SearchDefaults.LoadingIndicator(Modifier.weight(1f))
            error != null -> Column(
                modifier = Modifier.weight(1f).fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center
            ) {
                Text(stringResource(R.string.search_filters_error_text))
                TextButton(onClick = { model.loadFilters() }) { Text(stringResource(R.string.search_filters_retry_button)) }
            }
            else -> LazyColumn(modifier = Modifier.weight(1f).fillMaxWidth()) {
                // Rows are keyed by filter id so each keeps its place across state updates; ids
                // must be unique, as LazyColumn rejects duplicate keys.
                state.searchFilters.forEach { filter ->
                    item(key = filter.id) {
                        val selected = state.selectedFilters[filter].orEmpty()
                        Column {
                            // With two options chosen the title reads like "Category (2)". Tapping
                            // the open filter sets openFilter to null and closes it, while tapping
                            // another opens that one instead.
                            Text(
                                text = if (selected.isEmpty()) filter.title else "${filter.title} (${selected.size})",
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable { openFilter = filter.takeIf { it != openFilter } }
                                    .padding(16.dp),
                                fontWeight = FontWeight.SemiBold
                            )
                            if (openFilter == filter) FilterOptions(model, filter)
                        }
                    }
                }
            }
        }
        // Disabled while results are loading, so it can't be pressed while the count is still
        // changing.
        Button(
            onClick = onShowResults,
            enabled = !state.isLoadingItems,
            modifier = Modifier.fillMaxWidth().padding(16.dp)
        ) {
            // A negative count, such as -1, is shown as 0.
            Text(stringResource(R.string.search_filters_show_results_button, state.resultsCount.coerceAtLeast(0)))
        }
    }
}

/** [filter]'s options, each ticked when chosen; a tap chooses it or drops it. */
@Composable
private fun FilterOptions(model: SearchViewModel, filter: SearchFilter) {
    // Keyed on filter, so the model's flow is fetched once per filter rather than on every
    // recomposition.
    val options = remember(filter) { model.getFilterOptionsPagingDataFlow(filter) }.collectAsLazyPagingItems()
    val state by model.filterScreenState.collectAsStateWithLifecycle(SearchViewModel.FiltersScreenState())
    val chosen = state.selectedFilters[filter].orEmpty()
    Column {
        // Each options[index] read tells the pager which items are in use. Since this is a plain
        // Column, every loaded item is read, so further pages keep loading until the source gives
        // no next page.
        for (index in 0 until options.itemCount) {
            // Placeholders not yet loaded are null and are skipped.
            val option = options[index] ?: continue
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { model.onFilterOptionClicked(filter, option) }
                    .padding(horizontal = 16.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // A null onCheckedChange makes the box display-only; the Row's click toggles the
                // choice through the model, and membership uses SearchFilterOption equality on
                // both id and title.
                Checkbox(checked = option in chosen, onCheckedChange = null)
                Text(text = option.title, modifier = Modifier.padding(start = 8.dp))
            }
        }
    }
}
