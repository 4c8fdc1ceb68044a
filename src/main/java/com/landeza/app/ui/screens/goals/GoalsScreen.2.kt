package com.landeza.app.ui.screens.goals

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.landeza.app.data.AppContainer
import com.landeza.app.data.fmtDate
import com.landeza.app.data.fmtDateLong
import com.landeza.app.data.formatMoney
import com.landeza.app.data.model.Goal
import com.landeza.app.ui.StringKey
import com.landeza.app.ui.rememberStrings
import com.landeza.app.ui.tr
import com.landeza.app.ui.components.MockupIcons
import com.landeza.app.ui.components.V2Icon
import com.landeza.app.ui.components.V2Icons
import com.landeza.app.ui.screens.addtransaction.shortWallet
import com.landeza.app.ui.theme.LandezaColors
import com.landeza.app.ui.theme.LandezaType
import com.landeza.app.ui.theme.cardAurora

// Card for a single goal: progress ring, title, amounts, status, the optional
// saving plan and a pay action.
@Composable private fun GoalCard(goal: Goal, onEdit: () -> Unit, onPay: () -> Unit) {
  val c = LandezaColors.current
  val principal = AppContainer.currencyRepository.principal
  // Keyed on principal so amounts are reformatted when the principal currency changes, rather than
  // keeping a stale formatter.
  val money: (Double) -> String = remember(principal) { { v -> formatMoney(v, principal) } }
  val s = rememberStrings()
  Column(
    modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp))
      .background(MaterialTheme.colorScheme.surface)
      .cardAurora()
      .border(1.dp, MaterialTheme.colorScheme.outline, RoundedCornerShape(16.dp))
      .padding(start = 16.dp, top = 4.dp, end = 4.dp, bottom = 16.dp),
  ) {
    Row(verticalAlignment = Alignment.CenterVertically) {
      // The ring is capped at 100, so an overfunded goal (e.g. 150%) draws a full ring instead of
      // overflowing.
      Box(Modifier.padding(top = 12.dp)) { GoalRing(goal.percentage.coerceAtMost(100), goal.icon) }
      Column(modifier = Modifier.weight(1f).padding(start = 16.dp, top = 12.dp)) {
        Text(goal.name, color = MaterialTheme.colorScheme.onSurface, style = LandezaType.titleSm,
          maxLines = 1, overflow = TextOverflow.Ellipsis)
        // Uses the same cap as the ring so text and ring agree. A null targetDate shows the
        // no-target string instead.
        Text(
          "${goal.percentage.coerceAtMost(100)}% · ${goal.targetDate?.let { tr(StringKey.GOAL_TARGET_ON, fmtDateLong(it)) } ?: tr(StringKey.GOAL_NO_TARGET)}",
          color = c.textDim, style = LandezaType.bodySm)
      }
      // Edit button at the row's end.
      Box(
        modifier = Modifier.size(48.dp).clip(CircleShape)
          .clickable(role = Role.Button, onClickLabel = s(StringKey.GOALS_EDIT_TITLE), onClick = onEdit),
        contentAlignment = Alignment.Center,
      ) {
        Icon(imageVector = MockupIcons.pencil, contentDescription = s(StringKey.GOALS_EDIT_TITLE),
          modifier = Modifier.size(20.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
      }
    }
    // The card's end padding is only 4dp so the 48dp edit button sits near the edge. This column
    // adds 12dp to bring text back to a 16dp inset.
    Column(modifier = Modifier.padding(top = 12.dp, end = 12.dp)) {
      Text(
        buildAnnotatedString {
          append(money(goal.currentAmount))
          // The leading space separates the target part from the current amount. That part is
          // dimmed and smaller so the saved amount stands out.
          withStyle(SpanStyle(color = c.textDim, fontSize = 14.sp, fontWeight = FontWeight.Medium)) { append(" ${tr(StringKey.GOAL_OF, money(goal.targetAmount))}") }
        },
        color = MaterialTheme.colorScheme.onSurface,
        style = LandezaType.amount.copy(fontSize = 18.sp),
      )
      // Order matters. The zero check runs first, so a goal with a target of 0 and nothing saved
      // shows "no payments", not "met". A negative balance also lands here, so the "left" branch
      // only runs when 0 < current < target and its amount is always positive.
      Text(
        when {
          goal.currentAmount <= 0.0 -> tr(StringKey.GOAL_NO_PAYMENTS)
          goal.currentAmount >= goal.targetAmount -> tr(StringKey.GOAL_MET)
          else -> tr(StringKey.GOAL_LEFT, money(goal.targetAmount - goal.currentAmount))
        },
        color = c.textDim,
        style = LandezaType.bodySm.copy(fontFeatureSettings = "tnum"),
      )
    }
    Column(modifier = Modifier.padding(end = 12.dp)) {
      goal.plan?.let { plan ->
        // Resolve the plan's target wallet for the schedule line. A missing
        // wallet renders blank.
        val walletName = AppContainer.walletRepository.wallets.value
          .firstOrNull { it.id == plan.walletId }?.name?.shortWallet().orEmpty()
        Row(
          modifier = Modifier.padding(top = 12.dp).fillMaxWidth()
            .clip(RoundedCornerShape(12.dp)).background(c.surfaceSunken)
            .padding(horizontal = 12.dp, vertical = 10.dp),
          horizontalArrangement = Arrangement.spacedBy(8.dp),
          verticalAlignment = Alignment.CenterVertically,
        ) {
          V2Icon(V2Icons.repeat, tint = c.textDim, size = 16.dp)
          Text(
            planText(plan, walletName, principal) + " · ${tr(StringKey.GOAL_NEXT, fmtDate(plan.nextDate))}",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = LandezaType.bodySm.copy(fontFeatureSettings = "tnum"),
          )
        }
      }
      // The pay action is shown only while remaining is positive. Zero or negative hides it.
      if (goal.remaining > 0) {
        Box(
          modifier = Modifier.padding(top = 12.dp).fillMaxWidth().height(48.dp)
            .clip(RoundedCornerShape(12.dp)).background(MaterialTheme.colorScheme.primaryContainer)
            .clickable(role = Role.Button, onClick = onPay),
          contentAlignment = Alignment.Center,
        ) { Text(tr(StringKey.GOAL_PAY), color = MaterialTheme.colorScheme.onPrimaryContainer, style = LandezaType.label, softWrap = false, maxLines = 1) }
      }
    }
  }
}
