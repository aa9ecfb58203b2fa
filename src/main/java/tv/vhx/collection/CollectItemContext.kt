package tv.vhx.collection

import kotlinx.coroutines.flow.collectLatest
import tv.vhx.extension.patchMediaRouteButtonTheme

internal suspend fun ItemDetailsFragment.collectItemContext() {
    model.itemContext
        .collectLatest { itemContext ->
            // Fragment might have been detached in the meanwhile
            val actualContext = context ?: return@collectLatest
            if (itemContext == null) return@collectLatest

            // Setup toolbars
            val hasDetails = model.includeDetailsSection
            setupToolbarWithItem(itemContext)
            // Toolbar and collapsing setup both depend on whether the details section is shown.
            setupToolbar(hasDetails)
            setupCollapsingToolBar(hasDetails, binding.collectionThumb)

            // Patch the media route button theme on the details toolbar
            if (hasDetails) {
                binding.collectionToolbar.patchMediaRouteButtonTheme()
            }

            // Setup RecyclerView
            setupRecyclerViewLayoutManager(actualContext, hasDetails)

            // Setup RecyclerView list/details
            setupRecyclerViewForItem(itemContext.item, hasDetails)
        }
}
