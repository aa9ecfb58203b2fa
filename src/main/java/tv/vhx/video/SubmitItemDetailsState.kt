/*
 * Shows item details by submitting the state as a one-row list.
 */
package tv.vhx.video

import tv.vhx.ui.item.ItemDetailsView

internal suspend fun VideoDetailsFragment.submitItemDetailsState(state: ItemDetailsView.State) {
    itemsDetailsAdapter.submitList(listOf(state))
}
