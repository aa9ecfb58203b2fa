/*
 * Draws a horizontal row of text tabs inside a rounded surface, with a filled rounded highlight
 * that slides and resizes under the selected tab. RoundedCornersTabRow measures the tab content
 * first through SubcomposeLayout and records each tab's left edge and width as a TabPosition. It
 * then composes the indicator, sized from those positions, and tabIndicatorOffset animates it
 * toward the selected one. TabItem is the default clickable text tab; the caller owns the
 * selection, so the highlight moves only when a new selectedTabIndex is passed back in.
 */
package tv.vhx.lists

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.platform.debugInspectorInfo
import androidx.compose.ui.composed
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.animation.core.FastOutSlowInEasing
import tv.vhx.R
import tv.vhx.ui.AppTheme

/**
 * Renders one tab as text with a fixed 38dp height, centred vertically. The text brush switches on
 * selected, and clicks go straight to onClick. The interaction source is remembered with selected
 * as its key, so a new one is created each time the tab's selection flips.
 */
@Composable
fun RoundedCornersTabRowScope.TabItem(
    text: String,
    selected: Boolean,
    selectedTextBrush: Brush,
    unselectedTextBrush: Brush,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    Text(
        text = text,
        fontWeight = FontWeight.SemiBold,
        textAlign = TextAlign.Center,
        modifier = modifier
            .height(38.dp)
            .wrapContentHeight(align = Alignment.CenterVertically)
            .padding(horizontal = 24.dp, vertical = 8.dp)
            .clickable(
                interactionSource = remember(selected) { MutableInteractionSource() },
                indication = LocalIndication.current,
                onClick = onClick
            ),
        style = TextStyle(
            brush = if (selected) {
                selectedTextBrush
            } else {
                unselectedTextBrush
            }
        )
    );
}

/**
 * Holds no selection state of its own. selectedTabIndex must index a child emitted by tabContent,
 * because the indicator reads tabPositions[selectedTabIndex]; with empty tabs, any index throws.
 * The shape parameter only shapes the indicator, while the outer surface always uses 12dp corners.
 * The default content remembers each click lambda per (onTabSelected, index).
 */
@Composable
fun RoundedCornersTabRow(
    tabs: List<String>,
    selectedTabIndex: Int,
    onTabSelected: (index: Int) -> Unit,
    modifier: Modifier = Modifier,
    colors: RoundedCornersTabRowColors = RoundedCornersTabRowDefaults.colors(),
    stroke: BorderStroke? = null,
    shape: Shape = RoundedCornerShape(size = 8.dp),
    tabContent: @Composable RoundedCornersTabRowScope.() -> Unit = {
        tabs.forEachIndexed { index, title ->
            TabItem(
                text = title,
                selected = selectedTabIndex == index,
                selectedTextBrush = SolidColor(colors.selectedTabTextColor),
                unselectedTextBrush = SolidColor(colors.unselectedTabTextColor),
                onClick = remember(onTabSelected, index) { { onTabSelected(index) } }
            )
        }
    }
) {
    Surface(
        modifier = modifier.selectableGroup(),
        shape = RoundedCornerShape(size = 12.dp),
        color = colors.tabRowBackgroundColor,
        border = stroke
    ) {
        // Subcomposition is needed because the indicator cannot be built until the tabs have been
        // measured and their positions are known.
        SubcomposeLayout(
            modifier = Modifier
                .padding(4.dp)
                .wrapContentWidth()
        ) { constraints ->
            val tabPlaceables = subcompose(TabSlots.Tabs) { RoundedCornersTabRowScopeInstance.tabContent() }
                .map { it.measure(constraints) }

            // Running pixel total of the widths measured so far. For tab widths of 100 and 80 px,
            // the positions are left 0 with width 100 and left 100 with width 80, converted to dp.
            var xPos = 0
            val tabPositions = tabPlaceables.map { placeable ->
                TabPosition(left = xPos.toDp(), width = placeable.width.toDp()).apply {
                    xPos += placeable.width
                }
            }

            // The row is exactly as wide as its tabs combined and as tall as the tallest one. With
            // no tabs, maxOfOrNull yields null, so the height falls back to 0.
            val tabRowWidth = tabPlaceables.sumOf { it.width }
            val tabRowHeight = tabPlaceables.maxOfOrNull { it.height } ?: 0

            layout(tabRowWidth, tabRowHeight) {
                // The indicator is drawn first so the tabs sit on top of it.
                subcompose(TabSlots.Indicator) {
                    Box(
                        Modifier
                            .tabIndicatorOffset(currentTabPosition = tabPositions[selectedTabIndex])
                            .fillMaxHeight()
                            .background(
                                color = colors.indicatorBackgroundColor,
                                shape = shape
                            )
                    )
                }.forEach {
                    // The indicator is measured at the full row size; its own modifier then
                    // narrows and shifts it within that box.
                    it.measure(constraints = Constraints.fixed(tabRowWidth, tabRowHeight))
                        .placeRelative(0, 0)
                }
                // Each tab's x is the sum of the widths before it, which matches the left value
                // stored in its TabPosition.
                tabPlaceables.forEachIndexed { index, placeable ->
                    placeable.placeRelative(
                        x = tabPlaceables.take(index).sumOf { it.width },
                        y = 0
                    )
                }
            }
        }
    }
}

/**
 * Uses composed so that each modified element gets its own animation state from animateDpAsState.
 */
fun Modifier.tabIndicatorOffset(currentTabPosition: TabPosition): Modifier = composed(
    inspectorInfo = debugInspectorInfo {
        name = "tabIndicatorOffset"
        value = currentTabPosition
    }
) {
    // Both animations run for 250ms with FastOutSlowInEasing, so width and position change
    // together when the selection moves between tabs of different widths.
    val currentTabWidth by animateDpAsState(
        targetValue = currentTabPosition.width,
        animationSpec = tween(durationMillis = 250, easing = FastOutSlowInEasing)
    )
    val indicatorOffset by animateDpAsState(
        targetValue = currentTabPosition.left,
        animationSpec = tween(durationMillis = 250, easing = FastOutSlowInEasing)
    )
    // wrapContentSize(BottomStart) pins the narrowed box to the left edge, and the offset then
    // slides it by the animated left. Selecting a tab at 100 px moves the box from 0 to 100.
    fillMaxWidth()
        .wrapContentSize(Alignment.BottomStart)
        .offset { IntOffset(x = indicatorOffset.roundToPx(), y = 0) }
        .width(currentTabWidth)
}

/**
 * Preview with two tabs, the first selected, and a no-op selection callback.
 */
@Preview("Tab Row - Enabled", showBackground = true)
@Composable
fun RoundedCornersTabRowPreview() {
    AppTheme {
        RoundedCornersTabRow(
            tabs = listOf(
                stringResource(id = R.string.audiobooks_category_title),
                stringResource(id = R.string.categories_nav_drawer_item)
            ),
            selectedTabIndex = 0,
            onTabSelected = {}
        )
    }
}
