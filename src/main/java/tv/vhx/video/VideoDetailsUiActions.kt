package tv.vhx.video

import tv.vhx.controllers.ItemActionsController
import tv.vhx.controllers.access.AccessResult
import tv.vhx.navigation.NavigationTarget
import tv.vhx.ui.item.ItemContext

/** What the video details screen does for its parts; each does nothing until the screen says. */
interface VideoDetailsUiActions {
    fun showSortItemsDialog() {}
    fun navigateTo(target: NavigationTarget) {}
    fun showActionsDialog(itemContext: ItemContext<*>, actions: List<ItemActionsController.Action>, onOptionSelected: (ItemActionsController.Action) -> Unit) {}
    fun onAccessDenied(result: AccessResult.AccessDenied) {}
    fun showPostCommentErrorMessage(reason: String) {}
}
