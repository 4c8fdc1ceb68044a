package com.landeza.app.ui.screens.goals

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import com.landeza.app.data.Taxonomy
import com.landeza.app.data.formatMoney
import com.landeza.app.data.model.Goal
import com.landeza.app.data.model.GoalPlan
import com.landeza.app.data.model.RecurrenceInterval
import com.landeza.app.data.model.Wallet
import com.landeza.app.ui.StringKey
import com.landeza.app.ui.rememberCurrencyFormatter
import com.landeza.app.ui.rememberStrings
import com.landeza.app.ui.tr
import com.landeza.app.ui.components.LandezaDraftSheet
import com.landeza.app.ui.components.V2Icon
import com.landeza.app.ui.components.hexColor
import com.landeza.app.ui.components.shortWalletName
import com.landeza.app.ui.theme.LandezaColors
import com.landeza.app.ui.theme.ringBrushColors
import com.landeza.app.ui.theme.rememberIntroProgress

fun planText(plan: GoalPlan, wallet: String, principal: String): String {
    // Any interval other than DAILY or WEEKLY falls back to the monthly wording.
    val freq = when (plan.frequency) {
        RecurrenceInterval.DAILY -> StringKey.GOAL_PLAN_TEXT_DAILY
        RecurrenceInterval.WEEKLY -> StringKey.GOAL_PLAN_TEXT_WEEKLY
        else -> StringKey.GOAL_PLAN_TEXT_MONTHLY
    }
    return tr(freq, formatMoney(plan.amount, principal), wallet) + " · " +
        tr(if (plan.autoConfirm) StringKey.NM_AUTOMATIC else StringKey.NM_WITH_CONFIRMATION)
}

@Composable
private fun GoalRing(percentage: Int, icon: String) {
    val info = Taxonomy.planIcon(icon)
    val accent = hexColor(info.color)
    val ghost = LandezaColors.current.surfaceSunken
    val surface = MaterialTheme.colorScheme.surface
    val sweepColors = ringBrushColors()
    val intro = rememberIntroProgress(120, 800)
    Box(Modifier.size(62.dp), contentAlignment = Alignment.Center) {
        // intro is a key, so the draw lambda is rebuilt on each step of the intro animation.
        Canvas(
            Modifier.size(62.dp),
            onDraw = remember(ghost, sweepColors, surface, percentage, intro) {
                {
                    drawCircle(ghost)
                    // The first colour is repeated at the end so the sweep gradient meets itself
                    // without a seam at 360°.
                    val brush = Brush.sweepGradient(
                        sweepColors + sweepColors.first(),
                        center = center,
                    )
                    // Rotate so the sweep starts at the top of the ring.
                    rotate(-90f) {
                        // Each percent is 3.6°, scaled by intro. For example, 50% at intro 1 gives
                        // a 180° wedge. Values outside 0–100 are clamped, so the wedge never
                        // exceeds a full circle.
                        drawArc(
                            brush = brush,
                            startAngle = 0f,
                            sweepAngle = percentage.coerceIn(0, 100) * 3.6f * intro,
                            useCenter = true,
                            topLeft = Offset.Zero,
                            size = size,
                        )
                    }
                    // useCenter draws a filled wedge. This 24dp surface disc covers its middle and
                    // leaves a ring 7dp wide, since the 62dp box has a 31dp radius.
                    drawCircle(surface, radius = 24.dp.toPx())
                }
            },
        )
        V2Icon(info.glyph, accent, size = 22.dp)
    }
}

@Composable
private fun GoalDeleteSheet(
    goal: Goal,
    wallets: List<Wallet>,
    onDismiss: () -> Unit,
    onConfirm: (GoalDestination) -> Unit,
) {
    val strings = rememberStrings()
    val formatter = rememberCurrencyFormatter()
    val colors = LandezaColors.current
    // Only a strictly positive balance counts as saved. Zero uses the plain confirm body.
    val saved = goal.currentAmount > 0.0

    // One line per contributing wallet, biggest contribution first.
    val contributionLines = goal.contributions.entries
        .sortedByDescending { it.value }
        .mapNotNull { (walletId, amount) ->
            val wallet = wallets.firstOrNull { it.id == walletId } ?: return@mapNotNull null
            "${shortWalletName(wallet.name)} ${formatter(amount)}"
        }

    // With no contribution history the first wallet is pre-selected;
    // otherwise the destination starts at GoalDestination.Origin.
    val selected = remember {
        val firstWallet = wallets.firstOrNull()
        mutableStateOf(
            if (goal.contributions.isEmpty() && firstWallet != null) {
                // The cast makes the state's type the GoalDestination parent. Without it, the
                // state would be typed as Wallet and could not later hold Origin.
                GoalDestination.Wallet(firstWallet.id) as GoalDestination
            } else {
                GoalDestination.Origin as GoalDestination
            },
        )
    }

    // The balance figure inside HAS_BALANCE is emphasized.
    val bodyBalance: AnnotatedString = if (saved) {
        val formatted = formatter(goal.currentAmount)
        val full = String.format(strings(StringKey.GOALS_DELETE_HAS_BALANCE), formatted)
        buildAnnotatedString {
            // The formatted amount is located inside the finished string, so it is styled wherever
            // the translation places it.
            val start = full.indexOf(formatted)
            append(full.substring(0, start))
            withStyle(SpanStyle(color = MaterialTheme.colorScheme.onBackground, fontWeight = FontWeight.SemiBold)) {
                append(formatted)
            }
            append(full.substring(start + formatted.length))
        }
    } else {
        buildAnnotatedString { append(strings(StringKey.GOALS_DELETE_CONFIRM_BODY)) }
    }

    LandezaDraftSheet(
        title = String.format(strings(StringKey.GOALS_DELETE_NAMED), goal.name),
        message = bodyBalance,
        onDismiss = onDismiss,
    ) {
        goalDeleteSheetContent(
            saved,
            goal,
            colors,
            onConfirm,
            strings,
            onDismiss,
            contributionLines,
            wallets,
            selected,
            formatter,
        )
    }
}
