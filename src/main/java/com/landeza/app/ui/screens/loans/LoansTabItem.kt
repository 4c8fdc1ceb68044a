package com.landeza.app.ui.screens.loans

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.landeza.app.data.AppContainer
import com.landeza.app.data.model.LoanKind
import com.landeza.app.data.model.Transaction
import com.landeza.app.ui.screens.addtransaction.AmountPad
import com.landeza.app.ui.theme.landezaRise
import com.landeza.app.ui.tour.tourTarget

@Composable
private fun LazyItemScope.LoansTabItem(
    items: List<Transaction>, i: Int,
    side: MutableState<LoanKind>,
    payingFor: MutableState<Transaction?>, draft: MutableState<LoanDraft?>,
) {
    val l = items[i]
    val loanModifier = Modifier.landezaRise(i + 1)
    // remember keys the callbacks on the loan (and side), so they are rebuilt only when those
    // change.
    LoanCard(
        l, AppContainer.transactionRepository.outstandingFor(l),
        onPay = remember(l) { { payingFor.value = l } },
        onEdit = remember(l, side) {
            {
                // A loan with no loanKind takes the tab's current side, read at click time; a
                // missing counterparty becomes an empty string.
                draft.value = LoanDraft(
                    id = l.id, kind = l.loanKind ?: side.value,
                    counterparty = l.counterpartyName ?: "",
                    amount = AmountPad.numStr(l.amount),
                    walletId = l.walletId, dueDate = l.dueDate
                )
            }
        },
        // Only the first card is a tour target.
        modifier = loanModifier.then(
            if (i == 0) Modifier.tourTarget("planes.card", 20.dp) else Modifier
        )
    )
}
