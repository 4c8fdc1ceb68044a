package com.landeza.app.ui.nav

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.BarChart
import androidx.compose.material.icons.rounded.Home
import androidx.compose.material.icons.rounded.Savings
import androidx.compose.material.icons.rounded.SwapVert
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.landeza.app.ui.StringKey
import com.landeza.app.ui.rememberStrings
import com.landeza.app.ui.theme.LandezaColors
import com.landeza.app.ui.theme.ctaBrush
import com.landeza.app.ui.tour.tourTarget

/** Tabs in bar order (the FAB sits between the second and the third); the order drives slides. */
private val TABS = listOf(
    BottomTab(LandezaDestinations.HOME, StringKey.NAV_HOME, Icons.Rounded.Home),
    BottomTab(LandezaDestinations.TRANSACTIONS, StringKey.NAV_TRANSACTIONS, Icons.Rounded.SwapVert),
    BottomTab(LandezaDestinations.BUDGETS, StringKey.NAV_PLANS, Icons.Rounded.Savings),
    BottomTab(LandezaDestinations.REPORTS, StringKey.NAV_REPORTS, Icons.Rounded.BarChart),
)

private val BAR_HEIGHT = 64.dp
private val FAB_SIZE = 56.dp
private val NOTCH_RADIUS = 34.dp

/** How far the FAB rises above the bar's top edge; content may run under that strip. */
val fabTouchTop: Dp = 20.dp

/** Index of [route] (a route pattern, query arguments ignored) in the bar, or -1 when not a tab. */
fun bottomTabIndex(route: String?): Int =
    TABS.indexOfFirst { it.route == route?.substringBefore('?') }

fun bottomBarVisibleFor(route: String?): Boolean = bottomTabIndex(route) >= 0

/**
 * Top edge of the bar from (0, 0) to (width, 0), dipping [notchHeight] in a smooth notch of
 * [notchRadius] centred under the FAB.
 */
internal fun barTopEdge(width: Float, notchRadius: Float, notchHeight: Float): Path = Path().apply {
    val cx = width / 2f
    moveTo(0f, 0f)
    lineTo(cx - notchRadius * 1.4f, 0f)
    cubicTo(cx - notchRadius * 0.8f, 0f, cx - notchRadius * 0.8f, notchHeight, cx, notchHeight)
    cubicTo(cx + notchRadius * 0.8f, notchHeight, cx + notchRadius * 0.8f, 0f, cx + notchRadius * 1.4f, 0f)
    lineTo(width, 0f)
}

@Composable
fun LandezaBottomBar(
    currentRoute: String?,
    onTabSelected: (route: String) -> Unit,
    onFabClick: () -> Unit,
) {
    val t = rememberStrings()
    val selected = bottomTabIndex(currentRoute)
    val shape = NotchedBarShape(NOTCH_RADIUS)
    Box(Modifier.fillMaxWidth()) {
        Column(
            Modifier.padding(top = fabTouchTop).fillMaxWidth()
                .shadow(8.dp, shape).background(MaterialTheme.colorScheme.surface, shape)
                .windowInsetsPadding(WindowInsets.navigationBars),
        ) {
            Row(Modifier.fillMaxWidth().height(BAR_HEIGHT).tourTarget("welcome.nav")) {
                TABS.forEachIndexed { i, tab ->
                    if (i == TABS.size / 2) Spacer(Modifier.width(NOTCH_RADIUS * 2))
                    val color = if (i == selected) MaterialTheme.colorScheme.primary else LandezaColors.current.textDim
                    Column(
                        Modifier.weight(1f).fillMaxHeight().clickable { onTabSelected(tab.route) },
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Center,
                    ) {
                        Icon(tab.icon, contentDescription = null, tint = color, modifier = Modifier.size(24.dp))
                        Text(t(tab.labelKey), style = MaterialTheme.typography.labelMedium, color = color)
                    }
                }
            }
        }
        Box(
            Modifier.align(Alignment.TopCenter).size(FAB_SIZE).tourTarget("welcome.add", FAB_SIZE / 2)
                .shadow(6.dp, CircleShape).clip(CircleShape).background(ctaBrush())
                .clickable(onClick = onFabClick),
            contentAlignment = Alignment.Center,
        ) {
            Icon(Icons.Rounded.Add, contentDescription = t(StringKey.NAV_ADD), tint = MaterialTheme.colorScheme.onPrimary)
        }
    }
}
