package com.landeza.app.ui.screens.goals

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.landeza.app.data.model.Goal
import com.landeza.app.data.model.Wallet
import com.landeza.app.ui.CurrencyFormatter
import com.landeza.app.ui.StringKey
import com.landeza.app.ui.components.shortWalletName
import com.landeza.app.ui.theme.LandezaExtraColors

/**
 * Reading value during composition makes callers recompose when the selection changes.
 */
private fun selectedDestination(state: MutableState<GoalDestination>): GoalDestination {
  return state.value
}

@Composable
private fun ColumnScope.GoalDeleteSheetContent(refundable: Boolean, goal: Goal, colors: LandezaExtraColors, str: (StringKey) -> String, fmt: CurrencyFormatter, onCancel: () -> Unit, originNames: List<String>, resolvableWallets: List<Wallet>, deleteTarget: MutableState<GoalDestination>, onConfirm: (GoalDestination?) -> Unit) {
      // When the goal holds money, the user picks where it goes: back to its origin or into one wallet.
      if (refundable) {
        Column(modifier = Modifier, verticalArrangement = Arrangement.spacedBy(9.dp), horizontalAlignment = Alignment.Start) {
          val fromLabel = str(StringKey.GOALS_DELETE_ORIGIN)
          // Joins origin names, e.g. ["Cash", "Card"] gives "Cash · Card". An empty or blank
          // result shows the no-origin text instead.
          val fromSub = originNames.joinToString(separator = " · ").ifBlank { str(StringKey.GOALS_DELETE_NO_ORIGIN) }
          val onOriginClick = remember {
            { selectDestination(deleteTarget, GoalDestination.Origin) }
          }
          DestinationRow(fromLabel, fromSub, selectedDestination(deleteTarget) == GoalDestination.Origin, onOriginClick)
          for (w in resolvableWallets) {
            val label = str(StringKey.GOALS_DELETE_ALL_TO).format(shortWalletName(w.name))
            // Every wallet row shows the full current amount, since that choice moves all of it
            // into one wallet.
            val sub = str(StringKey.GOALS_DELETE_ONE_MOVE).format(fmt(goal.currentAmount))
            // Keyed on the wallet so each row keeps a lambda that selects its own id.
            val onWalletClick = remember(w) {
              { selectDestination(deleteTarget, GoalDestination.Wallet(w.id)) }
            }
            DestinationRow(label, sub, selectedDestination(deleteTarget) == GoalDestination.Wallet(w.id), onWalletClick)
          }
        }
      }
      // Keeping the money at its origin is only possible when the goal has contributions to return.
      val canConfirm = !refundable || selectedDestination(deleteTarget) != GoalDestination.Origin || goal.contributions.isNotEmpty()
      // Keyed only on onConfirm and refundable; the lambda reads deleteTarget when clicked, so the
      // selection current at the moment of the click is sent. When nothing is refundable it sends
      // null.
      val onConfirmClick = remember(onConfirm, refundable) {
        { onConfirm(if (refundable) selectedDestination(deleteTarget) else null) }
      }
      // The 18.dp top gap appears only when the destination rows sit above. When canConfirm is
      // false the box ignores taps but still draws.
      Box(modifier = Modifier.padding(top = if (refundable) 18.dp else 0.dp).fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(Color(619208043)).border(1.dp, colors.negative, RoundedCornerShape(14.dp)).clickable(enabled = canConfirm, onClick = onConfirmClick).padding(14.dp), contentAlignment = Alignment.Center) {
        val labelC = if (refundable) str(StringKey.GOALS_DELETE_AND_RETURN).format(fmt(goal.currentAmount)) else str(StringKey.GOALS_DELETE)
        Text(text = labelC, color = colors.negative, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
      }
      val center = str(StringKey.COMMON_CANCEL)
      Text(text = center, modifier = Modifier.fillMaxWidth().clickable(onClick = onCancel).padding(top = 12.dp, bottom = 4.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp, textAlign = TextAlign.Center, fontWeight = FontWeight.SemiBold)
  }
