package tv.vhx.routing

import android.content.Intent
import android.net.Uri
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.Screen
import io.reactivex.Single
import tv.vhx.controllers.access.AccessResult
import tv.vhx.controllers.access.GateAction
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.navigation.NavigationTarget
import tv.vhx.navigation.toNavigationTarget
import tv.vhx.ui.access.GateFragment

/**
 * Where a gate action leads from [screen]: signing in and subscribing to the start gate, buying a
 * title to its page on the brand's site.
 */
class GateActionRouter(val screen: Screen) {

    fun getTargetFor(action: GateAction): NavigationTarget = when (action) {
        GateAction.SignIn, is GateAction.Subscribe -> GateFragment().toNavigationTarget()
        is GateAction.Purchase -> NavigationTarget.IntentTarget(
            Intent(
                Intent.ACTION_VIEW,
                Uri.parse("${VHXApplication.getString(R.string.branded_site_url).trimEnd('/')}/products/${action.products.first().id}")
            )
        )
    }

    /** Where the action that lifts [denied] leads: the start gate, or the title's purchase. */
    fun getTargetFor(denied: AccessResult.AccessDenied?): Single<NavigationTarget> =
        GateAction.Factory(BrandInteractor.siteApiClient).from(denied).map(::getTargetFor)
}
