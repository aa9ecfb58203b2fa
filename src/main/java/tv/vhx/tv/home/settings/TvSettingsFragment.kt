package tv.vhx.tv.home.settings

import tv.vhx.ui.subscription.stepviews.StepFragment

/**
 * The TV settings screen, a step screen; the TV issue fills it.
 */
abstract class TvSettingsFragment : StepFragment()
