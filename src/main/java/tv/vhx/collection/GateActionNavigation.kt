/*
 * Turns an access-denied error into a gate action and sends the home activity to its routed
 * target, quietly giving up if resolution or navigation fails.
 */
package tv.vhx.collection

import kotlinx.coroutines.rx2.await
import tv.vhx.controllers.ExtraFileController
import tv.vhx.controllers.access.GateAction
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.routing.GateActionRouter

internal suspend fun ItemDetailsFragment.navigateToGateAction(error: ExtraFileController.ExtraFileAccessDeniedException) {
    val action = try {
        // Suspends until the Rx source built from the denial yields an action.
        GateAction.Factory(BrandInteractor.siteApiClient).from(error.accessDenied).await()
    } catch (exception: Exception) {
        // No gate action could be resolved, so there is nowhere to navigate
        return
    }

    try {
        // Without a screen or home activity, no target can be built or opened.
        val screen = this.screen ?: return
        val activity = this.homeActivity ?: return
        val target = GateActionRouter(screen).getTargetFor(action)
        activity.navigateTo(target)
    } catch (exception: Exception) {
        // Navigation failures are ignored
    }
}
