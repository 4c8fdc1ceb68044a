package com.landeza.app.ui.screens.loans

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.landeza.app.data.model.LoanKind
import com.landeza.app.data.model.Transaction
import com.landeza.app.ui.CurrencyFormatter
import com.landeza.app.ui.StringKey
import com.landeza.app.ui.components.SheetPill
import com.landeza.app.ui.theme.LandezaExtraColors
import com.landeza.app.ui.theme.LandezaType
import com.landeza.app.ui.theme.landezaRise
import com.landeza.app.ui.theme.cardAurora
import java.time.LocalDate

private fun selectedTransaction(state: MutableState<Transaction?>): Transaction? = state.value

private fun draftOf(state: MutableState<LoanDraft?>): LoanDraft? = state.value

private fun kindOf(state: MutableState<LoanKind>): LoanKind = state.value

private fun pendingTransaction(state: MutableState<Transaction?>): Transaction? = state.value

/**
 * Builds the screen's items in a fixed order: kind tabs, summary card, rows item, one row per
 * transaction, the empty placeholder, and a bottom inset.
 */
private fun LazyListScope.loansListContent(
    list: List<Transaction>,
    labelOf: (StringKey) -> String,
    kindState: MutableState<LoanKind>,
    colors: LandezaExtraColors,
    formatter: CurrencyFormatter,
    total: Double,
    itemWord: String,
    otherCount: Int,
    otherWord: String,
    draftState: State<LoanDraft?>,
    selectedState: MutableState<Transaction?>,
    pendingState: MutableState<Transaction?>,
) {
    item {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // This list order fixes LENT as the first tab.
            listOf(LoanKind.LENT to labelOf(StringKey.LOANS_LENT_TAB), LoanKind.BORROWED to labelOf(StringKey.LOANS_BORROWED_TAB)).forEach { (kind, label) ->
                val selected = kindOf(kindState) == kind
                SheetPill(
                    label = label,
                    selected = selected,
                    onClick = { selectKind(kindState, kind) },
                )
            }
        }
    }

    item {
        Column(
            modifier = Modifier
                .landezaRise(0)
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(MaterialTheme.colorScheme.surface)
                .cardAurora()
                .border(1.dp, MaterialTheme.colorScheme.outline, RoundedCornerShape(16.dp))
                .padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = labelOf(if (kindOf(kindState) == LoanKind.LENT) StringKey.LOANS_SUMMARY_LENT else StringKey.LOANS_SUMMARY_BORROWED).uppercase(),
                color = colors.textDim,
                softWrap = false,
                maxLines = 1,
                style = LandezaType.overline,
            )
            Text(
                text = formatter(total),
                modifier = Modifier.padding(top = 2.dp),
                color = MaterialTheme.colorScheme.onSurface,
                softWrap = false,
                maxLines = 1,
                style = LandezaType.headline.copy(fontFeatureSettings = "tnum"),
            )
            // The words are passed in and never pluralized here, e.g. a list of 3 with otherCount
            // 2 reads "3 <itemWord> · 2 <otherWord>".
            Text(
                text = "${list.size} $itemWord · $otherCount $otherWord",
                modifier = Modifier.padding(top = 4.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = LandezaType.bodySm,
            )
        }
    }

    item {
        loansRowsItem(labelOf, kindState, draftState, selectedState)
    }

    // Keys are transaction ids, so ids must be unique in the list (Compose throws on a duplicate
    // key), and swipe state follows the transaction rather than its position.
    itemsIndexed(list, key = { _, it -> it.id }) { _, transaction ->
        SwipeToDeleteRow(
            onDelete = { pendingState.value = transaction },
        ) {
            TransactionRow(
                transaction = transaction,
                kind = kindOf(kindState),
                onClick = { selectedState.value = transaction },
            )
        }
    }

    // The placeholder goes after the empty run of rows and only when the list is empty.
    if (list.isEmpty()) {
        item {
            loansEmptyItem(labelOf, kindState)
        }
    }

    // Lets the last item scroll clear of the navigation bar.
    item { Spacer(Modifier.navigationBarsPadding()) }
}

private data class LoanDraft(
    val id: Long?,
    val kind: LoanKind,
    val name: String,
    val amount: String,
    val date: LocalDate,
    val note: String?,
)
