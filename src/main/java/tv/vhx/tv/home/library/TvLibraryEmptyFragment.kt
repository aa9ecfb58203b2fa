package tv.vhx.tv.home.library

import tv.vhx.ui.subscription.stepviews.StepFragment

/**
 * The TV library's empty state, a step screen; the TV issue fills it.
 */
abstract class TvLibraryEmptyFragment : StepFragment()
