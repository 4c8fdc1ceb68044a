package com.landeza.app.ui.screens.loans

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.landeza.app.data.model.Transaction
import com.landeza.app.ui.StringKey
import com.landeza.app.ui.rememberAppLanguage
import com.landeza.app.ui.rememberCurrencyFormatter
import com.landeza.app.ui.rememberStrings
import com.landeza.app.ui.shortDateLabel
import com.landeza.app.ui.components.LandezaProgressBar
import com.landeza.app.ui.components.V2Icon
import com.landeza.app.ui.components.V2Icons
import com.landeza.app.ui.theme.LandezaColors
import com.landeza.app.ui.theme.LandezaType
import com.landeza.app.ui.theme.cardAurora

// One loan row: the counterparty, the amount and status, the progress bar and the action buttons.
@Composable
private fun LoanCard(
    transaction: Transaction,
    outstanding: Double,
    onPay: () -> Unit,
    onEdit: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val c = LandezaColors.current
    val format = rememberCurrencyFormatter()
    val s = rememberStrings()
    val lang = rememberAppLanguage()
    // Amount already repaid. For example, 500 lent with 200 outstanding gives 300 paid. It goes
    // negative if outstanding exceeds amount, which the percent clamp and the paid > 0 check
    // absorb.
    val paid = transaction.amount - outstanding

    val meta = when {
        transaction.loanSettled ->
            s(StringKey.LOANS_SETTLED_NOTE).format(format(transaction.amount))
        else -> {
            // A null dueDate shows the no-due-date label instead of a date.
            val due = transaction.dueDate?.let { "${s(StringKey.LOANS_DUE)} ${shortDateLabel(it, lang)}" }
                ?: s(StringKey.LOANS_NO_DUE_DATE)
            // The paid note is added only once something has been repaid. It is appended directly
            // after the due text with no separator added here.
            if (paid > 0.0)
                "$due${s(StringKey.LOANS_PAID_NOTE).format(format(paid), format(transaction.amount))}"
            else due
        }
    }
    // pct = (paid / total) * 100, truncated, clamp(0..100)
    val pct = if (transaction.amount > 0.0) ((paid / transaction.amount) * 100).toInt().coerceIn(0, 100) else 0
    // Green marks a fully repaid loan. Open loans use the link colour whatever their progress.
    val barColor = if (transaction.loanSettled) c.positive else c.link

    // bottom padding 2dp ; les actions sont décalées de -8dp vers la gauche
    Column(
        modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(MaterialTheme.colorScheme.surface)
            .cardAurora()
            .border(1.dp, MaterialTheme.colorScheme.outline, RoundedCornerShape(16.dp))
            .padding(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 2.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                // A null counterpartyName falls back to the description. Either is cut to one
                // line.
                Text(
                    transaction.counterpartyName ?: transaction.description,
                    style = LandezaType.titleSm, color = MaterialTheme.colorScheme.onSurface,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                // "tnum" selects tabular figures, so digits in dates and amounts take equal widths
                // and line up from row to row.
                Text(
                    meta,
                    style = LandezaType.bodySm.copy(fontFeatureSettings = "tnum"),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // Montant : total remboursé en textDim, sinon restant dû en onSurface
            Text(
                format(if (transaction.loanSettled) transaction.amount else outstanding),
                style = LandezaType.amount,
                color = if (transaction.loanSettled) c.textDim else MaterialTheme.colorScheme.onSurface,
                maxLines = 1, softWrap = false, modifier = Modifier.padding(start = 12.dp),
            )
        }
        LandezaProgressBar(
            percent = pct, color = barColor,
            modifier = Modifier.padding(top = 12.dp), height = 8.dp, radius = 4.dp,
        )
        Row(
            Modifier
                .padding(top = 2.dp)
                .offset(x = (-8).dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A settled loan swaps the pay action for a badge. Edit stays available in both
            // states.
            if (transaction.loanSettled) {
                Row(Modifier.padding(horizontal = 8.dp), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
                    V2Icon(V2Icons.check, c.positive, 16.dp)
                    Text(s(StringKey.LOANS_SETTLED), style = LandezaType.label, color = c.positive, maxLines = 1, softWrap = false)
                }
            } else {
                LoanAction(s(StringKey.LOANS_REGISTER_PAYMENT), c.accentText, onPay)
            }
            LoanAction(s(StringKey.LOANS_EDIT_ACTION), c.accentText, onEdit)
        }
    }
}
