/*
 * Refreshes the pager tabs on each emission, and skips it unless the pager's adapter is a
 * VideoPagerAdapter.
 */
package tv.vhx.video

import kotlinx.coroutines.flow.collectLatest

internal suspend fun VideoDetailsFragment.collectVideoTabs() {
    videoTabsFlow.collectLatest { tabs ->
        val currentTab = detailsBinding.viewPager.currentItem
        (detailsBinding.viewPager.adapter as? VideoPagerAdapter)?.let { adapter ->
            updateTabsNotificationIcon(tabs, currentTab)
            adapter.submitList(tabs)
            // Tab configuration uses the position captured before this list change.
            detailsBinding.tabLayout.configureTabs(tabs, currentTab)
        }
    }
}
