package com.landeza.app.ui.screens.loans

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.landeza.app.data.AppContainer
import com.landeza.app.data.model.LoanKind
import com.landeza.app.data.model.NewTransactionInput
import com.landeza.app.data.model.Transaction
import com.landeza.app.data.model.TransactionType
import com.landeza.app.data.model.Wallet
import com.landeza.app.data.model.WalletType
import com.landeza.app.data.todayISO
import com.landeza.app.ui.StringKey
import com.landeza.app.ui.components.DashedNewRow
import com.landeza.app.ui.screens.addtransaction.AmountPad
import com.landeza.app.ui.screens.addtransaction.overdraftAfter
import com.landeza.app.ui.theme.LandezaType
import com.landeza.app.ui.tour.tourTarget
import com.landeza.app.ui.tr
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * A new draft picks the first wallet. With no wallets its walletId is null, and saveLoan then
 * refuses to save it.
 */
@Composable
private fun LazyItemScope.NewLoanButton(
    t: (StringKey) -> String,
    tab: LoanKind,
    wallets: List<Wallet>,
    onAdd: (LoanDraft) -> Unit,
) {
    DashedNewRow(
        text = t(if (tab == LoanKind.LENT) StringKey.LOANS_NEW_LENT else StringKey.LOANS_NEW_BORROWED),
        onClick = {
            onAdd(
                LoanDraft(
                    id = null,
                    side = tab,
                    amountText = "",
                    counterparty = "",
                    dueDate = null,
                    walletId = wallets.firstOrNull()?.id,
                ),
            )
        },
        modifier = Modifier.tourTarget("planes.create", 16.dp),
    )
}

@Composable
private fun LazyItemScope.LoansEmptyState(t: (StringKey) -> String, tab: LoanKind) {
    Text(
        text = t(if (tab == LoanKind.LENT) StringKey.LOANS_EMPTY_LENT else StringKey.LOANS_EMPTY_BORROWED),
        style = LandezaType.bodySm,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        textAlign = TextAlign.Center,
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 24.dp),
    )
}

private fun saveLoan(
    scope: CoroutineScope,
    wallets: State<List<Wallet>>,
    transactions: List<Transaction>,
    overdraft: MutableState<LoanOverdraft?>,
    tab: MutableState<LoanKind>,
    newDraft: MutableState<LoanDraft?>,
    drafted: LoanDraft,
    allowOverdraft: Boolean,
) {
    // The amount must parse and be above zero. Otherwise nothing is saved, no overdraft prompt
    // appears and the draft stays open.
    val parsed = AmountPad.eval(drafted.amountText)?.takeIf { it > 0.0 } ?: return
    val walletId = drafted.walletId ?: return
    if (drafted.counterparty.isBlank()) return
    val cp = drafted.counterparty.trim()
    val dest = wallets.value.firstOrNull { it.id == walletId }
    // An existing lent loan on the same wallet gives back its own amount before
    // the new amount is checked, so re-saving an unchanged lent loan (whose
    // stored amount already left the wallet) doesn't trip its own shortfall.
    val editingLoan = drafted.id
        ?.let { id -> transactions.firstOrNull { it.id == id } }
        ?.takeIf { it.loanKind == LoanKind.LENT && it.walletId == walletId }
    // The wallet-side amount is preferred, and the loan's own amount is used when that is absent.
    val freed = editingLoan?.let { it.walletAmount ?: it.amount } ?: 0.0
    // Only lent loans move money out of the wallet, so only they can dip below
    // zero here; a borrowed loan is incoming cash.
    val shortfall = if (drafted.side == LoanKind.LENT && dest != null) {
        overdraftAfter(dest.currentBalance, parsed, freed, dest.type == WalletType.BANK_CREDIT, revolvingAdvance = false)
    } else {
        null
    }
    if (shortfall != null && !allowOverdraft) {
        // dest is non-null here because shortfall is only computed when dest exists. The balance
        // shown includes the freed amount, e.g. 50 in the wallet plus a 30 loan being edited gives
        // 80.
        overdraft.value = LoanOverdraft(dest!!, dest.currentBalance + freed, shortfall)
        return
    }
    // Any earlier overdraft prompt is cleared once saving goes ahead.
    overdraft.value = null
    // A null id means a new loan; otherwise the existing one is updated in place.
    val loanId = drafted.id
    scope.launch {
        // Failures from add or updateLoan are swallowed. The wallet refresh and tab switch still
        // run afterwards.
        runCatching {
            if (loanId == null) {
                // Lent money is recorded as an expense and borrowed money as income, both under
                // the same category.
                AppContainer.transactionRepository.add(
                    NewTransactionInput(
                        walletId = walletId,
                        description = tr(
                            if (drafted.side == LoanKind.LENT) StringKey.LOAN_DESC_LENT else StringKey.LOAN_DESC_BORROWED,
                            cp,
                        ),
                        amount = parsed,
                        type = if (drafted.side == LoanKind.LENT) TransactionType.EXPENSE else TransactionType.INCOME,
                        categoryId = "exp.other",
                        counterpartyName = cp,
                        dueDate = drafted.dueDate,
                        date = todayISO(),
                        loanKind = drafted.side,
                    ),
                )
            } else {
                AppContainer.transactionRepository.updateLoan(
                    id = loanId,
                    amount = parsed,
                    walletId = walletId,
                    side = drafted.side,
                    counterpartyName = cp,
                    dueDate = drafted.dueDate,
                )
            }
        }
        runCatching { AppContainer.walletRepository.refresh() }
        tab.value = drafted.side
    }
    // The draft closes at once, before the launched save finishes or even if it fails.
    newDraft.value = null
}

private fun onLoanTransactionSettled(
    scope: CoroutineScope,
    transaction: Transaction,
    loanTransaction: MutableState<Transaction?>,
    amount: Double,
    walletId: String,
) {
    scope.launch { settleLoanTransaction(transaction, amount, walletId) }
    // The dialog closes immediately while the settlement runs in the background.
    loanTransaction.value = null
}

private fun onLoanTransactionDeleted(
    scope: CoroutineScope,
    transaction: Transaction,
    loanTransaction: MutableState<Transaction?>,
) {
    scope.launch { deleteLoanTransaction(transaction) }
    loanTransaction.value = null
}
