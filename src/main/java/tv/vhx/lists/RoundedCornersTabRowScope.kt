package tv.vhx.lists

import androidx.compose.foundation.layout.LayoutScopeMarker
import androidx.compose.runtime.Immutable

/** Where a RoundedCornersTabRow's tabs are composed (TabItem). */
@LayoutScopeMarker
@Immutable
interface RoundedCornersTabRowScope

internal object RoundedCornersTabRowScopeInstance : RoundedCornersTabRowScope

/** The tab row's two subcompositions: the tabs, and the indicator drawn under them. */
internal enum class TabSlots { Tabs, Indicator }
