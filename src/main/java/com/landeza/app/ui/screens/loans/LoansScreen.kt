package com.landeza.app.ui.screens.loans

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.landeza.app.data.AppContainer
import com.landeza.app.data.Money
import com.landeza.app.data.formatMoney
import com.landeza.app.data.model.LoanKind
import com.landeza.app.data.model.Transaction
import com.landeza.app.data.model.TransactionKind
import com.landeza.app.data.model.TransactionType
import com.landeza.app.ui.StringKey
import com.landeza.app.ui.components.OverdraftDialog
import com.landeza.app.ui.components.shortWalletName
import com.landeza.app.ui.rememberCurrencyFormatter
import com.landeza.app.ui.rememberStrings
import com.landeza.app.ui.screens.addtransaction.AmountPad
import com.landeza.app.ui.theme.LandezaColors
import com.landeza.app.ui.tr
import kotlinx.coroutines.launch

@Composable
fun LoansTab(kind: LoanKind? = LoanKind.LENT) {
    val txns by AppContainer.transactionRepository.getTransactions()
        .collectAsStateWithLifecycle()
    val walletsFlow by AppContainer.walletRepository.getWallets()
        .collectAsStateWithLifecycle()
    val fmt = rememberCurrencyFormatter()
    val s = rememberStrings()
    val current = LandezaColors.current
    val scope = rememberCoroutineScope()
    // Which side of the ledger is shown. Starts on the tab asked for.
    var side by remember(kind) { mutableStateOf(kind) }
    // Non-null while editing — a null id means a fresh loan.
    var draft by remember { mutableStateOf<LoanDraft?>(null) }

    // One-shot prefill: open the draft sheet on the pending side, seeded with
    // its amount and wallet (or the first wallet when none was given).
    LaunchedEffect(Unit) {
        // Runs once when the tab enters composition. A prefill amount of zero or less leaves the
        // amount field empty.
        LoanPrefill.take()?.let { p ->
            side = p.side
            // The fallback reads the repository's current wallet list directly rather than the
            // collected state.
            draft = LoanDraft(
                id = null,
                side = p.side,
                name = "",
                amount = if (p.amount > 0) AmountPad.numStr(p.amount) else "",
                walletId = p.walletId
                    ?: AppContainer.walletRepository.getWallets().value.firstOrNull()?.id,
                null,
            )
        }
    }
    // Non-null while the pay sheet is open for a loan.
    var paying by remember { mutableStateOf<Transaction?>(null) }
    // Non-null while a loan is awaiting confirmed deletion.
    var deleting by remember { mutableStateOf<Transaction?>(null) }

    val all = txns

    // The list shown is only the loans on the chosen side, newest first.
    val loans = all.filter { it.loanKind == side }.sortedByDescending { it.date }

    // Outstanding total of the open loans on this side.
    val lentOut = loans.filter { !it.loanSettled }
        .sumOf { AppContainer.transactionRepository.outstandingFor(it) }
    val settled = loans.count { it.loanSettled }

    // Count words, singular or plural.
    val totalWord = s(if (loans.size == 1) StringKey.LOANS_RECORD_ONE else StringKey.LOANS_RECORD_MANY)
    val settledWord =
        s(if (settled == 1) StringKey.LOANS_SETTLED_WORD_ONE else StringKey.LOANS_SETTLED_WORD_MANY)

    LazyColumn(
        contentPadding = PaddingValues(
            start = 16.dp,
            end = 16.dp,
            top = 16.dp,
            bottom = 20.dp,
        ),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            Card(
                shape = RoundedCornerShape(18.dp),
                colors = CardDefaults.cardColors(containerColor = current.surface2),
                border = BorderStroke(1.dp, current.line),
                modifier = Modifier.fillMaxWidth(),
            ) {
                Column(modifier = Modifier.padding(16.dp)) {
                    // Segmented toggle — the two sides are kept apart, never mixed.
                    LoanSideTabs(side = side) { side = it }
                    Spacer(Modifier.height(12.dp))
                    // Eyebrow — side-specific label.
                    Text(
                        text = if (side == LoanKind.LENT) s(StringKey.LOANS_LENT_OUT) else s(StringKey.LOANS_BORROWED),
                        style = MaterialTheme.typography.labelSmall,
                        color = LandezaColors.greenSoft,
                    )
                    Spacer(Modifier.height(4.dp))
                    Text(
                        text = fmt.format(lentOut),
                        style = MaterialTheme.typography.headlineSmall,
                        fontWeight = FontWeight.Bold,
                        color = current.textPrimary,
                    )
                    Spacer(Modifier.height(10.dp))
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            text = "${loans.size} $totalWord · $settled $settledWord",
                            style = MaterialTheme.typography.labelSmall,
                            color = current.textTertiary,
                            modifier = Modifier.weight(1f),
                        )
                        // A new loan needs at least one wallet and starts on the first one. With
                        // none, the tap does nothing.
                        TextButton(
                            onClick = {
                                val wallets = walletsFlow
                                    val wallet = wallets.firstOrNull()
                                    if (wallet != null) {
                                        draft = LoanDraft(
                                            id = null,
                                            side = side,
                                            name = "",
                                            amount = "",
                                            walletId = wallet.id,
                                        )
                                    }
                                    // No wallet, no loan.
                                },
                        ) {
                            Text(s(StringKey.SHEET_NEW_LOAN), color = LandezaColors.green)
                        }
                    }
                }
            }
        }

        val scopedWallets = walletsFlow
        if (loans.isEmpty()) {
            item { LoansEmptyState(side = side) }
        } else {
            // Rows are keyed by loan id so their state follows the loan when the order changes.
            items(loans, key = { it.id }) { loan ->
                val wallet = scopedWallets.firstOrNull { it.id == loan.walletId }
                LoanRow(txn = loan, wallet = wallet, formatter = fmt, onPay = { paying = loan }) {
                    // The name prefers the category label over the counterparty. The side falls
                    // back to the tab shown when the loan has none.
                    draft = LoanDraft(
                        id = loan.id,
                        side = loan.loanKind ?: side,
                        name = loan.categoryLabel ?: loan.loanCounterparty,
                        amount = AmountPad.numStr(loan.amount.value),
                        walletId = loan.walletId,
                    )
                }
            }
        }
    }

    // Non-null while a save waits on the overdraft confirm.
    var overdraft by remember { mutableStateOf<LoanOverdraft?>(null) }

    // Saves a draft. Unless forced, a lent loan that would take its wallet
    // below zero stops at the overdraft confirm instead.
    fun saveLoan(d: LoanDraft, force: Boolean) {
        // Any missing wallet, unknown wallet or unparseable amount ends the save silently and
        // leaves the sheet open.
        val walletId = d.walletId ?: return
        val wallet = walletsFlow.firstOrNull { it.id == walletId } ?: return
        val value = d.amount.toDoubleOrNull() ?: return
        // Zero or negative amounts and blank names are refused the same way.
        if (value <= 0 || d.name.isBlank()) return
        // The match is made only among loans on the side shown now.
        val existing = loans.firstOrNull { it.id == d.id }
        // An edit on the same lent wallet first gives the old amount back.
        val refund = if (existing != null && existing.walletId == walletId && existing.loanKind == LoanKind.LENT) {
            existing.amount.value
        } else {
            0.0
        }
        val available = wallet.balance.value + refund
        val left = available - value
        // Only the lent side can overdraw. A borrowed loan is saved as income, so it never takes
        // money out of the wallet.
        if (!force && d.side == LoanKind.LENT && left < 0) {
            overdraft = LoanOverdraft(wallet = wallet, available = available, left = left)
            return
        }
        // The write runs later. The overdraft, draft and side are reset straight away, before the
        // repository call finishes.
        scope.launch {
            // An edit keeps the loan's original date and currency. Only the wallet, amount, name
            // and side are replaced.
            val saved = if (existing != null) {
                existing.copy(
                    walletId = walletId,
                    amount = Money(value, existing.amount.currency),
                    categoryLabel = d.name.trim(),
                    loanCounterparty = d.name.trim(),
                    loanKind = d.side,
                )
            } else {
                // A lent loan is recorded as an expense and a borrowed one as income, in the
                // currency of the chosen wallet.
                Transaction(
                    walletId = walletId,
                    type = if (d.side == LoanKind.LENT) TransactionType.EXPENSE else TransactionType.INCOME,
                    amount = Money(value, wallet.currency.code),
                    categoryId = "loan",
                    categoryLabel = d.name.trim(),
                    date = System.currentTimeMillis(),
                    kind = TransactionKind.LOAN,
                    loanCounterparty = d.name.trim(),
                    loanKind = d.side,
                )
            }
            AppContainer.transactionRepository.edit(existing, saved)
        }
        overdraft = null
        draft = null
        // Switches to the side just saved so the loan appears in the list.
        side = d.side
    }

    // The add / edit loan sheet.
    val openDraft = draft
    if (openDraft != null) {
        val scopedWallets = walletsFlow
        LoanDraftSheet(
            draft = openDraft,
            wallets = scopedWallets,
            onChange = { updated -> draft = updated },
            onClose = { draft = null },
            onSave = { saveLoan(openDraft, false) },
            onDelete = {
                loans.firstOrNull { it.id == openDraft.id }?.let { ex ->
                    deleting = ex
                    // The sheet closes before the delete confirm shows. A draft with no stored
                    // match opens no confirm at all.
                    draft = null
                }
            },
        )
    }

    // The overdraft safety net — saving this loan would take its wallet
    // below zero. Review keeps the sheet open, confirm saves anyway.
    val overdraftPending = overdraft
    if (overdraftPending != null) {
        OverdraftDialog(
            title = s(StringKey.NM_OVERDRAFT_TITLE),
            body = tr(StringKey.LOAN_OVERDRAFT_BODY, shortWalletName(overdraftPending.wallet.name)),
            availableLabel = s(StringKey.NM_OVERDRAFT_AVAILABLE),
            availableValue = formatMoney(
                overdraftPending.available,
                overdraftPending.wallet.currency,
            ),
            spendLabel = s(StringKey.LOAN_OVERDRAFT_SPEND),
            spendValue = formatMoney(
                overdraftPending.left - overdraftPending.available,
                overdraftPending.wallet.currency,
            ),
            leftLabel = s(StringKey.NM_OVERDRAFT_LEFT),
            leftValue = formatMoney(overdraftPending.left, overdraftPending.wallet.currency),
            cancelLabel = s(StringKey.NM_OVERDRAFT_REVIEW),
            goLabel = s(StringKey.NM_OVERDRAFT_CONFIRM),
            onCancel = { overdraft = null },
            onGo = {
                val d = draft
                if (d != null) {
                    // This re-saves the draft as it is now, not as it was when the confirm opened.
                    // If the sheet has closed since then, only the dialog is dismissed.
                    saveLoan(d, true)
                } else {
                    overdraft = null
                }
            },
        )
    }

    // The pay sheet for the loan being settled.
    val payingLoan = paying
    if (payingLoan != null) {
        LoanPaySheet(
            loan = payingLoan,
            outstanding = AppContainer.transactionRepository.outstandingFor(payingLoan),
            wallets = walletsFlow,
            onClose = { paying = null },
            onConfirm = { amount, repayDate ->
                val loan = payingLoan
                paying = null
                scope.launch {
                    AppContainer.transactionRepository.settleLoan(loan, amount, repayDate)
                }
            },
        )
    }

    // Confirm before a loan is deleted.
    val toDelete = deleting
    if (toDelete != null) {
        AlertDialog(
            onDismissRequest = { deleting = null },
            title = { Text(s(StringKey.LOANS_DELETE_CONFIRM_TITLE)) },
            text = { Text(s(StringKey.LOANS_DELETE_CONFIRM_BODY)) },
            confirmButton = {
                TextButton(onClick = {
                    val loan = toDelete
                    deleting = null
                    scope.launch { AppContainer.transactionRepository.delete(loan) }
                }) {
                    Text(s(StringKey.LOANS_DELETE), color = MaterialTheme.colorScheme.error)
                }
            },
            dismissButton = {
                TextButton(onClick = { deleting = null }) { Text(s(StringKey.COMMON_CANCEL)) }
            },
        )
    }
}

private val LOAN_OUT_ICON: List<String> = listOf("M7 17 17 7", "M8 7h9v9")
private val LOAN_IN_ICON: List<String> = listOf("M17 7 7 17", "M16 17H7V8")
