package tv.vhx.search

import tv.vhx.BaseFragment
import tv.vhx.api.analytics.Screen
import tv.vhx.controllers.access.GateAction
import tv.vhx.navigation.NavigationTarget
import tv.vhx.routing.GateActionRouter

/** Where a gate action leads from [fragment]'s screen: the start gate, or the title's page to buy it. */
internal fun navigationTargetFunction(fragment: BaseFragment): (GateAction) -> NavigationTarget =
    GateActionRouter(fragment.screen ?: Screen.NONE)::getTargetFor
