/*
 * Shows the loans tab: a summary card and a list of loan transactions for one side (lent or
 * borrowed), plus sheets and dialogs to add, edit, pay and delete a loan. LoansTab owns all screen
 * state as MutableState holders for the side, draft, paying, deleting and overdraft. It passes
 * those holders to list items and to plain helper functions, which set them to open or close
 * sheets. Loans are read from the transaction repository's flow and filtered by side. Writes go
 * through saveLoan, onLoanTransactionSettled and onLoanTransactionDeleted, which launch repository
 * calls on the screen's coroutine scope and then refresh the wallets. A lent save may first park a
 * LoanOverdraft for the confirm dialog, which calls saveLoan again with the check skipped.
 */
package com.landeza.app.ui.screens.loans

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.landeza.app.data.AppContainer
import com.landeza.app.data.formatMoney
import com.landeza.app.data.model.LoanKind
import com.landeza.app.data.model.NewTransactionInput
import com.landeza.app.data.model.Transaction
import com.landeza.app.data.model.TransactionType
import com.landeza.app.data.model.Wallet
import com.landeza.app.data.model.WalletType
import com.landeza.app.data.todayISO
import com.landeza.app.ui.CurrencyFormatter
import com.landeza.app.ui.StringKey
import com.landeza.app.ui.components.AmountHeroField
import com.landeza.app.ui.components.DashedNewRow
import com.landeza.app.ui.components.DateOptionRow
import com.landeza.app.ui.components.DraftSheetPrimaryButton
import com.landeza.app.ui.components.GlyphMark
import com.landeza.app.ui.components.LandezaDraftSheet
import com.landeza.app.ui.components.LandezaProgressBar
import com.landeza.app.ui.components.NameField
import com.landeza.app.ui.components.OverdraftDialog
import com.landeza.app.ui.components.SegmentOption
import com.landeza.app.ui.components.SegmentedChoice
import com.landeza.app.ui.components.SheetPageHeader
import com.landeza.app.ui.components.SheetPill
import com.landeza.app.ui.components.StepChoiceRow
import com.landeza.app.ui.components.StepDeleteButton
import com.landeza.app.ui.components.StepDivider
import com.landeza.app.ui.components.StepOptionGroup
import com.landeza.app.ui.components.StepOptionRow
import com.landeza.app.ui.components.V2Icon
import com.landeza.app.ui.components.V2Icons
import com.landeza.app.ui.components.shortWalletName
import com.landeza.app.ui.rememberAppLanguage
import com.landeza.app.ui.rememberCurrencyFormatter
import com.landeza.app.ui.rememberStrings
import com.landeza.app.ui.screens.addtransaction.AmountPad
import com.landeza.app.ui.screens.addtransaction.overdraftAfter
import com.landeza.app.ui.shortDateLabel
import com.landeza.app.ui.theme.LandezaColors
import com.landeza.app.ui.theme.LandezaExtraColors
import com.landeza.app.ui.theme.LandezaType
import com.landeza.app.ui.theme.cardAurora
import com.landeza.app.ui.theme.landezaRise
import com.landeza.app.ui.tour.tourTarget
import com.landeza.app.ui.tr
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Entry composable for the tab. kind only picks the starting side, and passing null behaves like
 * LENT.
 */
@Composable
fun LoansTab(kind: LoanKind? = LoanKind.LENT) {
    // Both flows are collected with lifecycle awareness, so the list, the totals and the open
    // sheets recompose whenever a transaction or a wallet changes.
    val txns by AppContainer.transactionRepository.transactions
        .collectAsStateWithLifecycle()
    // The State holder itself is kept, not only its value, because saveLoan reads wallets.value at
    // save time rather than a list captured when the sheet was composed.
    val walletsState = AppContainer.walletRepository.wallets
        .collectAsStateWithLifecycle()
    val wallets by walletsState
    val fmt = rememberCurrencyFormatter()
    val s = rememberStrings()
    val current = LandezaColors.current
    // Every repository write below is launched on this scope, which is cancelled when LoansTab
    // leaves composition.
    val scope = rememberCoroutineScope()
    // Which side of the ledger is shown. Starts on the tab asked for (lent when none is given).
    val sideState = remember(kind) { mutableStateOf(kind ?: LoanKind.LENT) }
    var side by sideState
    // Non-null while editing — a null id means a fresh loan.
    val draftState = remember { mutableStateOf<LoanDraft?>(null) }
    // The delegate reads and writes draftState. The holder itself goes to saveLoan and
    // LoansTabItem, so those can open or close the sheet without a callback.
    var draft by draftState

    // One-shot prefill: open the draft sheet on the pending side, seeded with
    // its amount and wallet (or the first wallet when none was given).
    LaunchedEffect(Unit) {
        // Runs once when the tab enters composition. When LoanPrefill.take() yields nothing, the
        // tab opens normally with no sheet.
        LoanPrefill.take()?.let { p ->
            side = p.side
            // Example: a prefill amount of 0 leaves amountText empty, while 25.5 becomes
            // AmountPad.numStr(25.5). A missing walletId falls back to the first wallet, which is
            // still null if there are no wallets.
            draft = LoanDraft(
                id = null,
                side = p.side,
                counterparty = "",
                amountText = if (p.amount > 0) AmountPad.numStr(p.amount) else "",
                walletId = p.walletId
                    ?: AppContainer.walletRepository.wallets.value.firstOrNull()?.id,
                dueDate = null,
            )
        }
    }
    // Non-null while the pay sheet is open for a loan.
    val payingState = remember { mutableStateOf<Transaction?>(null) }
    var paying by payingState
    // Non-null while a loan is awaiting confirmed deletion.
    val deletingState = remember { mutableStateOf<Transaction?>(null) }
    var deleting by deletingState
    // Non-null while a save waits on the overdraft confirm.
    val overdraftState = remember { mutableStateOf<LoanOverdraft?>(null) }
    var overdraft by overdraftState

    // The list shown is only the loans on the chosen side, newest first.
    val loans = txns.filter { it.loanKind == side }.sortedByDescending { it.date }

    // Outstanding total of the open loans on this side.
    val outstandingTotal = loans.filter { !it.settled }
        .sumOf { AppContainer.transactionRepository.outstandingFor(it) }
    // Counted from the same side-filtered list. The caption then reads, for example, "5 <records
    // word> · 2 <settled word>" for five loans of which two are settled.
    val settled = loans.count { it.settled }

    // Count words, singular or plural.
    val totalWord = s(if (loans.size == 1) StringKey.LOANS_RECORD_ONE else StringKey.LOANS_RECORD_MANY)
    val settledWord =
        s(if (settled == 1) StringKey.LOANS_SETTLED_WORD_ONE else StringKey.LOANS_SETTLED_WORD_MANY)

    // The summary card is always the first item. It is followed by either the empty message or one
    // card per loan, and then a trailing spacer.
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
            // The card sits inside the list, so it scrolls away with the loans instead of staying
            // pinned.
            Card(
                shape = RoundedCornerShape(18.dp),
                colors = CardDefaults.cardColors(containerColor = current.surfaceSunken),
                border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
                modifier = Modifier.fillMaxWidth(),
            ) {
                Column(modifier = Modifier.padding(16.dp)) {
                    // Segmented toggle — the two sides are kept apart, never mixed.
                    LoanSideTabs(side = side) { side = it }
                    Spacer(Modifier.height(12.dp))
                    // Eyebrow — side-specific label.
                    Text(
                        text = if (side == LoanKind.LENT) s(StringKey.LOANS_SUMMARY_LENT) else s(StringKey.LOANS_SUMMARY_BORROWED),
                        style = MaterialTheme.typography.labelSmall,
                        color = current.positiveBg,
                    )
                    Spacer(Modifier.height(4.dp))
                    // Only open loans feed outstandingTotal, so a side whose loans are all settled
                    // shows a formatted zero here.
                    Text(
                        text = fmt.format(outstandingTotal),
                        style = MaterialTheme.typography.headlineSmall,
                        fontWeight = FontWeight.Bold,
                        color = MaterialTheme.colorScheme.onSurface,
                    )
                    Spacer(Modifier.height(10.dp))
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Settled loans are included in loans.size, so the first count is every
                        // record on this side and the second is the settled subset.
                        Text(
                            text = "${loans.size} $totalWord · $settled $settledWord",
                            style = MaterialTheme.typography.labelSmall,
                            color = current.textDim,
                            modifier = Modifier.weight(1f),
                        )
                        // The new draft is seeded with the current side and the first wallet in
                        // the list. It can therefore be saved as soon as an amount and a
                        // counterparty are entered.
                        TextButton(
                            onClick = {
                                    val wallet = wallets.firstOrNull()
                                    if (wallet != null) {
                                        draft = LoanDraft(
                                            id = null,
                                            side = side,
                                            counterparty = "",
                                            amountText = "",
                                            walletId = wallet.id,
                                            dueDate = null,
                                        )
                                    }
                                    // No wallet, no loan.
                                },
                        ) {
                            Text(
                                s(if (side == LoanKind.LENT) StringKey.LOANS_NEW_LENT else StringKey.LOANS_NEW_BORROWED),
                                color = current.positive,
                            )
                        }
                    }
                }
            }
        }

        // The empty message is chosen per side, so one side can show it while the other shows
        // cards.
        if (loans.isEmpty()) {
            item { LoansEmptyState(s, side) }
        } else {
            // Keys come from each loan's id, so a card keeps its remembered callbacks when the
            // list reorders or a newer loan is inserted above it.
            items(
                loans.size,
                key = LoansTabKey({ _, loan -> loan.id }, loans),
                contentType = LoansTabContentType(loans),
            ) { i ->
                LoansTabItem(loans, i, sideState, payingState, draftState)
            }
        }
        // Trailing space at the end of the list.
        item { Spacer(Modifier.height(72.dp)) }
    }

    // The add / edit loan sheet. Saving goes through saveLoan: unless forced, a lent loan that
    // would take its wallet below zero stops at the overdraft confirm instead.
    val openDraft = draft
    // openDraft is the draft as of this composition. Every edit replaces draft and recomposes, so
    // the snapshot handed to saveLoan matches what the form shows.
    if (openDraft != null) {
        LoanDraftSheet(
            draft = openDraft,
            wallets = wallets,
            onDraftChange = { updated -> draft = updated },
            onDismiss = { draft = null },
            onSave = { saveLoan(scope, walletsState, txns, overdraftState, sideState, draftState, openDraft, false) },
            onRequestDelete = {
                loans.firstOrNull { it.id == openDraft.id }?.let { ex ->
                    deleting = ex
                    // Clearing the draft while setting deleting swaps the edit sheet for the
                    // delete confirmation, so only one of them is on screen.
                    draft = null
                }
            },
        )
    }

    // The overdraft safety net — saving this loan would take its wallet
    // below zero. Review keeps the sheet open, confirm saves anyway.
    val overdraftPending = overdraft
    if (overdraftPending != null) {
        // spendValue is computed as left minus available rather than from the typed amount. All
        // three figures are formatted in the wallet's own currency, not the principal one.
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
            reviewHint = s(StringKey.NM_OVERDRAFT_REVIEW),
            confirmLabel = s(StringKey.NM_OVERDRAFT_CONFIRM),
            onDismiss = { overdraft = null },
            onConfirm = {
                val d = draft
                if (d != null) {
                    // Reads the live draft rather than a snapshot, so any edit made before
                    // confirming is what gets saved. Passing true skips the shortfall check.
                    saveLoan(scope, walletsState, txns, overdraftState, sideState, draftState, d, true)
                } else {
                    // With the draft already gone there is nothing left to save, so the dialog
                    // only closes.
                    overdraft = null
                }
            },
        )
    }

    // The pay sheet for the loan being settled. A part payment leaves the rest outstanding.
    val payingLoan = paying
    if (payingLoan != null) {
        // outstanding is asked of the repository on every recomposition. The sheet's overpay check
        // therefore follows any change in what is still owed.
        LoanPaySheet(
            transaction = payingLoan,
            outstanding = AppContainer.transactionRepository.outstandingFor(payingLoan),
            wallets = wallets,
            onDismiss = { paying = null },
            onConfirm = { amount, walletId ->
                onLoanTransactionSettled(scope, payingLoan, payingState, amount, walletId)
            },
        )
    }

    // Confirm before a loan is deleted.
    val toDelete = deleting
    if (toDelete != null) {
        // The loan stays in deleting until the user confirms or cancels. Confirming both launches
        // the delete and clears the holder.
        AlertDialog(
            onDismissRequest = { deleting = null },
            title = { Text(s(StringKey.LOANS_DELETE_CONFIRM_TITLE)) },
            text = { Text(s(StringKey.LOANS_DELETE_CONFIRM_BODY)) },
            confirmButton = {
                TextButton(onClick = { onLoanTransactionDeleted(scope, toDelete, deletingState) }) {
                    Text(s(StringKey.LOANS_DELETE), color = MaterialTheme.colorScheme.error)
                }
            },
            dismissButton = {
                TextButton(onClick = { deleting = null }) { Text(s(StringKey.COMMON_CANCEL)) }
            },
        )
    }
}

/** Lent / borrowed toggle; the list order fixes LENT as the first tab. */
@Composable
private fun LoanSideTabs(side: LoanKind, onSelect: (LoanKind) -> Unit) {
    val labelOf = rememberStrings()
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // The pair order fixes which pill comes first. Each pill reports its own kind, and the
        // pill equal to side is drawn selected.
        listOf(LoanKind.LENT to labelOf(StringKey.LOANS_LENT_TAB), LoanKind.BORROWED to labelOf(StringKey.LOANS_BORROWED_TAB)).forEach { (kind, label) ->
            SheetPill(
                label = label,
                selected = side == kind,
                onClick = { onSelect(kind) },
            )
        }
    }
}

/**
 * Editable state of the add/edit sheet. id is null for a new loan and holds the loan's id when
 * editing. amountText is the raw pad text and is only evaluated with AmountPad.eval when checking
 * or saving. walletId and dueDate may be null until chosen.
 */
private data class LoanDraft(
    val id: String?,
    val side: LoanKind,
    val counterparty: String,
    val amountText: String,
    val walletId: String?,
    val dueDate: String?,
)

/**
 * Pending overdraft prompt. It holds the wallet being drawn from, available (its current balance
 * plus any amount freed by the loan being edited) and left (the value overdraftAfter returned).
 */
private data class LoanOverdraft(
    val wallet: Wallet,
    val available: Double,
    val left: Double,
)

/**
 * Renders the loan at index i. The state holders are passed in so the Pay and Edit actions can
 * open the pay sheet or the draft sheet directly.
 */
@Composable
private fun LazyItemScope.LoansTabItem(
    items: List<Transaction>, i: Int,
    side: MutableState<LoanKind>,
    payingFor: MutableState<Transaction?>, draft: MutableState<LoanDraft?>,
) {
    val l = items[i]
    /**
     * landezaRise gets a 1-based position, so the first card passes 1.
     */
    val loanModifier = Modifier.landezaRise(i + 1)
    /**
     * Both callbacks are remembered per loan, so LoanCard keeps receiving the same lambda
     * instances until the loan object changes.
     */
    LoanCard(
        l, AppContainer.transactionRepository.outstandingFor(l),
        onPay = remember(l) { { payingFor.value = l } },
        onEdit = remember(l, side) {
            {
                // Editing seeds the draft from the stored loan. The amount is turned back into pad
                // text with AmountPad.numStr. A missing counterparty becomes an empty string,
                // which blocks saving until it is filled. A missing loanKind falls back to the
                // tab's current side.
                draft.value = LoanDraft(
                    id = l.id, side = l.loanKind ?: side.value,
                    counterparty = l.counterpartyName ?: "",
                    amountText = AmountPad.numStr(l.amount),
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

/**
 * Adapts a two-argument key function to the (index) -> key form that items() takes, reading the
 * loan from the captured list. That list must be the same one whose size was given to items().
 */
private class LoansTabKey(
    private val key: (Int, Transaction) -> Any,
    private val items: List<Transaction>,
) : (Int) -> Any {
    override fun invoke(i: Int) = key(i, items[i])
}

/**
 * Content-type function for the same list. Every index reports null, so all loan rows share one
 * content type.
 */
private class LoansTabContentType(
    private val items: List<Transaction>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        items[i]
        return null
    }
}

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

/**
 * Empty-list message for one side, with the lent or borrowed wording picked from tab.
 */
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

/**
 * Validates the draft, runs the overdraft check for lent loans and then writes the loan. Holders
 * are passed in rather than values because the function sets overdraft, tab and newDraft itself.
 * It returns early and leaves the sheet open when the amount is not positive, no wallet is set or
 * the counterparty is blank.
 */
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
    // Example: an amount text that evaluates to 0 or to a negative value fails takeIf, so nothing
    // is saved and nothing is shown.
    val parsed = AmountPad.eval(drafted.amountText).takeIf { it > 0.0 } ?: return
    val walletId = drafted.walletId ?: return
    if (drafted.counterparty.isBlank()) return
    // The trimmed name is what gets stored and put into the description. The isBlank check above
    // has already rejected whitespace-only input.
    val cp = drafted.counterparty.trim()
    // dest comes from the live wallet state. If the chosen wallet is gone, dest is null and the
    // overdraft check is skipped entirely.
    val dest = wallets.value.firstOrNull { it.id == walletId }
    // An existing lent loan on the same wallet gives back its own amount before
    // the new amount is checked, so re-saving an unchanged lent loan (whose
    // stored amount already left the wallet) doesn't trip its own shortfall.
    val editingLoan = drafted.id
        ?.let { id -> transactions.firstOrNull { it.id == id } }
        ?.takeIf { it.loanKind == LoanKind.LENT && it.walletId == walletId }
    // freed prefers the loan's wallet-side amount when it has one, otherwise its loan amount.
    // Example: editing a lent loan of 100 on the same wallet gives freed = 100, while a new loan
    // or a loan moved to another wallet gives 0.
    val freed = editingLoan?.let { it.walletAmount ?: it.amount } ?: 0.0
    // Only lent loans move money out of the wallet, so only they can dip below
    // zero here; a borrowed loan is incoming cash.
    val shortfall = if (drafted.side == LoanKind.LENT && dest != null) {
        // BANK_CREDIT wallets are flagged to overdraftAfter. A null result means the new amount
        // fits and the save proceeds. revolvingAdvance is always false for loans.
        overdraftAfter(dest.currentBalance, parsed, freed, dest.type == WalletType.BANK_CREDIT, revolvingAdvance = false)
    } else {
        null
    }
    if (shortfall != null && !allowOverdraft) {
        // dest is non-null here because shortfall is only computed when dest != null. Example:
        // balance 20 and freed 100 give available 120. Returning leaves the draft sheet open
        // beneath the dialog.
        overdraft.value = LoanOverdraft(dest!!, dest.currentBalance + freed, shortfall)
        return
    }
    // Clearing it here also closes the dialog when this call came from its confirm button.
    overdraft.value = null
    // loanId chooses between adding a new transaction and updating the existing loan.
    val loanId = drafted.id
    scope.launch {
        runCatching {
            if (loanId == null) {
                // A lent loan is stored as an EXPENSE and a borrowed one as INCOME. Both are dated
                // today under the "exp.other" category, with the side kept in loanKind and the
                // trimmed name in counterpartyName.
                AppContainer.transactionRepository.add(
                    NewTransactionInput(
                        walletId = walletId,
                        description = tr(
                            if (drafted.side == LoanKind.LENT) StringKey.LOAN_DESC_LENT else StringKey.LOAN_DESC_BORROWED,
                            cp,
                        ),
                        amount = parsed,
                        type = if (drafted.side == LoanKind.LENT) TransactionType.EXPENSE else TransactionType.INCOME,
                        category = "exp.other",
                        counterpartyName = cp,
                        dueDate = drafted.dueDate,
                        date = todayISO(),
                        loanKind = drafted.side,
                    ),
                )
            } else {
                // Updates the loan in place, side and wallet included, so one loan can move
                // between sides or wallets without a delete and re-add.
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
        // Each call is wrapped in its own runCatching, so the wallet refresh runs even when the
        // write threw, and exceptions from either call are caught and discarded.
        runCatching { AppContainer.walletRepository.refresh() }
        // Switching the tab after the write lands the user on the side the loan was saved under,
        // for example after a loan is flipped from lent to borrowed.
        tab.value = drafted.side
    }
    // Set before the coroutine gets to run, so the sheet closes at once rather than after the
    // repository call returns.
    newDraft.value = null
}

/**
 * Launches the settlement and closes the pay sheet straight away by clearing the paying holder.
 */
private fun onLoanTransactionSettled(
    scope: CoroutineScope,
    transaction: Transaction,
    loanTransaction: MutableState<Transaction?>,
    amount: Double,
    walletId: String?,
) {
    scope.launch { settleLoanAndRefresh(transaction, amount, walletId) }
    loanTransaction.value = null
}

/**
 * Same pattern for deletion: launch the delete, then clear deleting so the confirm dialog closes
 * immediately.
 */
private fun onLoanTransactionDeleted(
    scope: CoroutineScope,
    transaction: Transaction,
    loanTransaction: MutableState<Transaction?>,
) {
    scope.launch { deleteTransactionAndRefresh(transaction) }
    loanTransaction.value = null
}

/**
 * Records a payment of amount against the loan from walletId, then refreshes wallet balances. Each
 * step catches its own exceptions, so the refresh still runs if settling throws.
 */
private suspend fun settleLoanAndRefresh(paying: Transaction, amount: Double, walletId: String?) {
    runCatching { AppContainer.transactionRepository.settleLoan(paying.id, amount, walletId) }
    runCatching { AppContainer.walletRepository.refresh() }
}

/**
 * Deletes the loan transaction by id and refreshes wallet balances the same way.
 */
private suspend fun deleteTransactionAndRefresh(toDelete: Transaction) {
    runCatching { AppContainer.transactionRepository.delete(toDelete.id) }
    runCatching { AppContainer.walletRepository.refresh() }
}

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
    // paid is derived, not stored. Example: amount 200 with outstanding 50 gives paid 150.
    val paid = transaction.amount - outstanding

    // A settled loan shows only the settled note with the full amount. An open loan shows the due
    // label or the no-due text and, once something has been paid, the paid note appended directly
    // after it.
    val meta = when {
        transaction.settled ->
            s(StringKey.LOANS_SETTLED_NOTE).format(format(transaction.amount))
        else -> {
            val due = transaction.dueDate?.let { "${s(StringKey.LOANS_DUE)} ${shortDateLabel(it, lang)}" }
                ?: s(StringKey.LOANS_NO_DUE_DATE)
            if (paid > 0.0)
                "$due${s(StringKey.LOANS_PAID_NOTE).format(format(paid), format(transaction.amount))}"
            else due
        }
    }
    // pct = (paid / total) * 100, truncated, clamp(0..100)
    val pct = if (transaction.amount > 0.0) ((paid / transaction.amount) * 100).toInt().coerceIn(0, 100) else 0
    // Worked pct: paid 100 of 300 is 33.33 %, truncated to 33, and a zero amount gives 0 instead
    // of dividing by zero. The bar takes the positive colour only when the loan is settled, even
    // if pct already reads 100.
    val barColor = if (transaction.settled) c.positive else c.link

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
                // Falls back to the transaction description when no counterparty is stored, and
                // cuts long names to one line.
                Text(
                    transaction.counterpartyName ?: transaction.description,
                    style = LandezaType.titleSm, color = MaterialTheme.colorScheme.onSurface,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                Text(
                    meta,
                    style = LandezaType.bodySm.copy(fontFeatureSettings = "tnum"),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // Montant : total remboursé en textDim, sinon restant dû en onSurface
            Text(
                format(if (transaction.settled) transaction.amount else outstanding),
                style = LandezaType.amount,
                color = if (transaction.settled) c.textDim else MaterialTheme.colorScheme.onSurface,
                maxLines = 1, softWrap = false, modifier = Modifier.padding(start = 12.dp),
            )
        }
        // Fill follows pct, so a partly paid loan shows a partial bar in the link colour.
        LandezaProgressBar(
            percentage = pct, color = barColor,
            modifier = Modifier.padding(top = 12.dp), height = 8.dp, cornerRadius = 4.dp,
        )
        // The offset cancels LoanAction's own 8dp horizontal padding, so the first action's text
        // lines up with the card's 16dp content edge.
        Row(
            Modifier
                .padding(top = 2.dp)
                .offset(x = (-8).dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A settled loan swaps the pay action for a check mark and label. Edit stays available
            // in both cases.
            if (transaction.settled) {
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

/**
 * Wrapper for the add/edit sheet. It derives the title from whether the draft has an id and which
 * side it is on, and it owns the wallet-page flag shared with its content.
 */
@Composable
private fun LoanDraftSheet(
    draft: LoanDraft,
    wallets: List<Wallet>,
    onDraftChange: (LoanDraft) -> Unit,
    onDismiss: () -> Unit,
    onSave: () -> Unit,
    onRequestDelete: () -> Unit,
) {
    val strings = rememberStrings()
    val c = LandezaColors.current
    // isEdit is also handed on as canDelete, so the delete button only appears for an existing
    // loan.
    val isEdit = draft.id != null
    val isLent = draft.side == LoanKind.LENT
    // Wallets in any currency other than this principal one get their code appended to their
    // label. The amount field is also labelled with it.
    val principal = AppContainer.currencyRepository.principal
    // While the wallet page is open, the sheet is shown without a title.
    val walletPage = remember { mutableStateOf(false) }
    LandezaDraftSheet(
        onDismiss = onDismiss,
        title = if (isWalletPickerOpen(walletPage)) null
                else strings(
                    if (isEdit) StringKey.LOANS_EDIT_TITLE
                    else if (isLent) StringKey.LOANS_NEW_LENT
                    else StringKey.LOANS_NEW_BORROWED
                ),
    ) {
        // All draft state stays in LoansTab. The content only emits new LoanDraft copies through
        // onDraftChange and calls onSave, which re-checks everything in saveLoan.
        LoanDraftSheetContent(strings, isLent, walletPage, wallets, principal, draft, onDraftChange, c, onSave, isEdit, onRequestDelete)
    }
}

// Icon paths for the two loan directions.
private val LOAN_OUT_ICON = listOf("M7 17 17 7", "M8 7h9v9")
private val LOAN_IN_ICON = listOf("M17 7 7 17", "M16 17H7V8")

/**
 * Body of the loan draft sheet: either the wallet picker page or the main form
 * with direction, amount, counterparty, options and the save / delete buttons.
 */
@Composable
private fun ColumnScope.LoanDraftSheetContent(
    text: (StringKey) -> String,
    lent: Boolean,
    walletPage: MutableState<Boolean>,
    wallets: List<Wallet>,
    currency: String,
    draft: LoanDraft,
    onDraftChange: (LoanDraft) -> Unit,
    colors: LandezaExtraColors,
    onSave: () -> Unit,
    canDelete: Boolean,
    onDelete: () -> Unit,
) {
    // Wallet picker page replaces the form while it is open.
    if (isWalletPickerOpen(walletPage)) {
        // Back returns to the form without changing the wallet. Picking a row sets the wallet and
        // closes the page through pickWallet.
        SheetPageHeader(
            text(if (lent) StringKey.LOANS_FORM_WALLET_LENT else StringKey.LOANS_FORM_WALLET_BORROWED),
            { setWalletPickerOpen(walletPage, false) },
        )
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            for (wallet in wallets) {
                // Label example: a wallet in a currency other than the principal reads as its
                // short name, a middle dot and its currency code. The selected row is the one
                // whose id equals draft.walletId.
                StepChoiceRow(
                    shortWalletName(wallet.name) +
                            if (wallet.currency != currency) " \u00b7 ${wallet.currency}" else "",
                    draft.walletId == wallet.id,
                    { pickWallet(onDraftChange, draft, wallet, walletPage) },
                )
            }
        }
        // Returning here means the form below is not composed while the picker page is shown.
        return
    }
    Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
        // Switching direction only changes draft.side. Amount, counterparty and wallet are kept,
        // and the side is re-checked for overdraft at save time.
        SegmentedChoice(
            listOf(
                SegmentOption(LoanKind.LENT, text(StringKey.LOANS_DIR_LENT), LOAN_OUT_ICON),
                SegmentOption(LoanKind.BORROWED, text(StringKey.LOANS_DIR_BORROWED), LOAN_IN_ICON),
            ),
            draft.side,
            { changeKind(onDraftChange, draft, it) },
        )
        // The field edits draft.amountText as raw text. Its value is only evaluated below and in
        // saveLoan.
        AmountHeroField(
            text(StringKey.LOANS_FORM_AMOUNT),
            draft.amountText,
            { changeAmount(onDraftChange, draft, it) },
            currency,
        )
        // The label changes with the side. The placeholder text is shared by both sides.
        NameField(
            text(if (lent) StringKey.LOANS_FORM_PERSON_LENT else StringKey.LOANS_FORM_PERSON_BORROWED),
            draft.counterparty,
            { changeCounterparty(onDraftChange, draft, it) },
            text(StringKey.LOANS_FORM_COUNTERPARTY_PLACEHOLDER),
        ) {
            GlyphMark(V2Icons.person, colors.accentText, 44.dp)
        }
        // The wallet row and the due-date row are grouped into a single option block.
        StepOptionGroup {
            WalletAndDueRows(wallets, text, draft, onDraftChange, currency, walletPage)
        }
        // Evaluated from the current text on each recomposition, so the save button enables as
        // soon as a positive amount is typed.
        val amount = AmountPad.eval(draft.amountText).takeIf { it > 0.0 }
        Column {
            // Saving needs a counterparty, a positive amount and a chosen wallet.
            DraftSheetPrimaryButton(
                text(StringKey.COMMON_SAVE),
                draft.counterparty.isNotBlank() && amount != null && amount > 0.0 && draft.walletId != null,
                onSave,
            )
            if (canDelete) {
                StepDeleteButton(text(StringKey.LOANS_DELETE), onDelete)
            }
        }
    }
}

// The draft sheet's change handlers and its wallet and due-date rows, and the loan payment sheet
// with its state helpers.
private fun pickWallet(
    onDraftChange: (LoanDraft) -> Unit,
    draft: LoanDraft,
    wallet: Wallet,
    walletPickerOpen: MutableState<Boolean>
) {
    // The chosen wallet is pushed before the picker closes, so the form reappears already showing
    // it.
    onDraftChange(draft.copy(walletId = wallet.id))
    walletPickerOpen.value = false
}
/**
 * Each change handler builds a copy of the current draft with one field replaced and hands it to
 * onDraftChange. LoansTab stores that copy and the sheet recomposes with it.
 */
private fun changeKind(onDraftChange: (LoanDraft) -> Unit, draft: LoanDraft, kind: LoanKind) {
    onDraftChange(draft.copy(side = kind))
}
private fun changeAmount(onDraftChange: (LoanDraft) -> Unit, draft: LoanDraft, text: String) {
    onDraftChange(draft.copy(amountText = text))
}
private fun changeCounterparty(onDraftChange: (LoanDraft) -> Unit, draft: LoanDraft, counterparty: String) {
    onDraftChange(draft.copy(counterparty = counterparty))
}
/**
 * The wallet row appears only when wallets exist, and it shows "—" when the draft's wallet id
 * matches none of them. The due-date row is always shown.
 */
@Composable
private fun ColumnScope.WalletAndDueRows(
    list: List<Wallet>,
    strings: (StringKey) -> String,
    draft: LoanDraft,
    onDraftChange: (LoanDraft) -> Unit,
    principalCurrency: String,
    walletPickerState: MutableState<Boolean>
) {
    if (list.isNotEmpty()) {
        // Tapping only sets the picker flag. The sheet content then swaps the form for the wallet
        // list.
        StepOptionRow(
            icon = V2Icons.wallet,
            label = strings(StringKey.NM_WALLET),
            value = list.firstOrNull { it.id == draft.walletId }
                ?.let { wallet -> shortWalletName(wallet.name) + if (wallet.currency != principalCurrency) " · ${wallet.currency}" else "" } ?: "—",
            onClick = { walletPickerState.value = true }
        )
        StepDivider()
    }
    // allowClear lets the due date be set back to null, and LoanCard then shows the no-due text
    // for that loan.
    DateOptionRow(
        label = strings(StringKey.LOANS_DUE_ROW),
        value = draft.dueDate,
        placeholder = strings(StringKey.LOANS_NO_DATE),
        allowClear = true,
        onValueChange = { onDraftChange(draft.copy(dueDate = it)) }
    )
}
/**
 * Pay sheet for one loan. The amount starts at the full outstanding amount, so confirming it
 * unchanged settles the loan completely.
 */
@Composable
private fun LoanPaySheet(
    transaction: Transaction,
    outstanding: Double,
    wallets: List<Wallet>,
    onDismiss: () -> Unit,
    onConfirm: (amountDelta: Double, walletId: String?) -> Unit
) {
    val strings = rememberStrings()
    val format = rememberCurrencyFormatter()
    val colors = LandezaColors.current
    val isLent = transaction.loanKind == LoanKind.LENT
    val person = transaction.counterpartyName ?: transaction.description
    // Remembered without keys, so the text is seeded once when the sheet opens and later changes
    // of outstanding do not reset it.
    val amountStr = remember { mutableStateOf(AmountPad.numStr(outstanding)) }
    // Keeps the loan's wallet while it still exists, otherwise falls back to the first wallet.
    val selectedWallet = remember {
        // Example: if the loan's wallet was deleted, the first wallet is chosen. With no wallets
        // at all the id stays null and the register button stays disabled.
        mutableStateOf(transaction.walletId?.takeIf { id -> wallets.any { it.id == id } } ?: wallets.firstOrNull()?.id)
    }
    // Example: outstanding 50 and a typed 60 make invalid true, which shows the overpay warning
    // and disables the register button. Typing exactly 50 is allowed.
    val delta = AmountPad.eval(amountText(amountStr))
    val invalid = delta > outstanding
    val principalCurrency = AppContainer.currencyRepository.principal
    val walletLabel: (Wallet) -> String = { wallet ->
        shortWalletName(wallet.name) + if (wallet.currency != principalCurrency) " · ${wallet.currency}" else ""
    }
    // True while the wallet picker page is open.
    val walletPickerOpen = remember { mutableStateOf(false) }

    // Title and subtitle are hidden while the wallet page is open, as in the draft sheet.
    LandezaDraftSheet(
        onDismiss = onDismiss,
        title = if (isWalletPickerOpen(walletPickerOpen)) null else String.format(
            strings(if (isLent) StringKey.LOANS_PAY_TITLE_LENT else StringKey.LOANS_PAY_TITLE_BORROWED),
            person
        ),
        subtitle = if (isWalletPickerOpen(walletPickerOpen)) null else buildAnnotatedString {
            // The note string receives the outstanding amount and then the loan's full amount, in
            // that order.
            append(String.format(strings(StringKey.LOANS_PAY_NOTE), format(outstanding), format(transaction.amount)))
        },
    ) {
        // The amount text and the wallet id live in this function. The content reads and writes
        // them through the holders it is given, and payAmount and overpaid are recomputed here on
        // each composition.
        LoanPaySheetContent(
            strings = strings,
            lent = isLent,
            walletPickerOpen = walletPickerOpen,
            wallets = wallets,
            walletName = walletLabel,
            selectedWalletId = selectedWallet,
            payAmount = delta,
            overpaid = invalid,
            onRegister = onConfirm,
            formatter = format,
            settleAmount = outstanding,
            amountState = amountStr,
            colors = colors,
        )
    }
}
/**
 * Thin readers and writers over MutableState holders.
 */
private fun amountText(state: MutableState<String>): String = state.value
private fun selectedWalletId(state: MutableState<String?>): String? = state.value
private fun isWalletPickerOpen(state: MutableState<Boolean>): Boolean = state.value
private fun setWalletPickerOpen(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/**
 * Conteúdo da folha de pagamento do empréstimo: mostra a lista de carteiras quando o seletor
 * está aberto, senão o formulário (valor, atalho de quitação, opções e botão de registro).
 */
@Composable
private fun ColumnScope.LoanPaySheetContent(
    strings: (StringKey) -> String,
    lent: Boolean,
    walletPickerOpen: MutableState<Boolean>,
    wallets: List<Wallet>,
    walletName: (Wallet) -> String,
    selectedWalletId: MutableState<String?>,
    payAmount: Double,
    overpaid: Boolean,
    onRegister: (Double, String?) -> Unit,
    formatter: CurrencyFormatter,
    settleAmount: Double,
    amountState: MutableState<String>,
    colors: LandezaExtraColors,
) {
    // The picker page takes over the sheet body. Choosing a wallet writes the shared
    // selectedWalletId and returns to the form.
    if (walletPickerOpen.value) {
        SheetPageHeader(
            title = strings(
                if (lent) StringKey.LOANS_PAYMENT_WALLET_LENT
                else StringKey.LOANS_PAYMENT_WALLET_BORROWED
            ),
            onBack = { walletPickerOpen.value = false },
        )
        // Each row is marked selected when its id equals the held wallet id, so at most one row is
        // selected at a time.
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            wallets.forEach { wallet ->
                StepChoiceRow(
                    label = walletName(wallet),
                    selected = selectedWalletId.value == wallet.id,
                    onClick = {
                        selectedWalletId.value = wallet.id
                        walletPickerOpen.value = false
                    },
                )
            }
        }
        return
    }
    // Form layout with the amount block, the wallet option and the register button, spaced 20dp
    // apart.
    Column(verticalArrangement = Arrangement.spacedBy(20.dp)) {
        // Valor + aviso de excesso + atalho para quitar o saldo.
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            AmountHeroField(strings(StringKey.GOAL_CONTRIBUTION_AMOUNT), amountState.value, { amountState.value = it }, AppContainer.currencyRepository.principal)
            // Shown only while the amount exceeds the outstanding balance, and it names that
            // balance as the limit.
            if (overpaid) Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                V2Icon(V2Icons.alertCircle, colors.negative, 16.dp)
                Text(
                    text = String.format(strings(StringKey.LOANS_PAY_OVER), formatter(settleAmount)),
                    color = colors.negative,
                    style = LandezaType.bodySm,
                )
            }
            // Marked selected only when payAmount equals settleAmount exactly, as a plain Double
            // comparison. Tapping writes settleAmount back into the amount text through
            // AmountPad.numStr, so the field and payAmount agree again.
            SheetPill(strings(StringKey.LOANS_SETTLE_ALL_SHORTCUT) + " · " + formatter(settleAmount), selected = payAmount == settleAmount, onClick = {
                amountState.value = AmountPad.numStr(settleAmount)
            })
        }
        // Opções do pagamento (carteira).
        StepOptionGroup { LoanPayWalletRow(strings, wallets, walletName, selectedWalletId, walletPickerOpen) }
        // Registering requires a positive pay amount, no overpayment and a chosen wallet. The
        // click handler gets payAmount and the wallet id, not the raw text.
        DraftSheetPrimaryButton(
            text = strings(StringKey.LOANS_REGISTER_PAYMENT),
            enabled = payAmount > 0.0 && !overpaid && selectedWalletId.value != null,
            onClick = { confirmLoanPay(onRegister, payAmount, selectedWalletId) },
        )
    }
}

// Wallet row of the pay sheet: shows the selected wallet's name, or a prompt
// when none matches, and opens the wallet picker on click.
@Composable
private fun ColumnScope.LoanPayWalletRow(
    text: (StringKey) -> String,
    wallets: List<Wallet>,
    walletName: (Wallet) -> String?,
    selectedWalletId: MutableState<String?>,
    walletPickerVisible: MutableState<Boolean>,
) {
    // onClick is remembered without keys and always writes to the same holder object.
    StepOptionRow(
        icon = V2Icons.wallet,
        label = text(StringKey.NM_WALLET),
        value = wallets.firstOrNull { it.id == selectedWalletId.value }
            ?.let { walletName(it) }
            ?: text(StringKey.NM_PICK_WALLET),
        onClick = remember { { walletPickerVisible.value = true } },
    )
}

// Confirms the payment with the entered amount and the selected wallet.
private fun confirmLoanPay(
    onConfirm: (Double, String) -> Unit,
    amount: Double,
    selectedWalletId: MutableState<String?>,
) {
    // The !! relies on the register button being enabled only while a wallet id is selected.
    onConfirm(amount, selectedWalletId.value!!)
}

/**
 * Text action with a 48dp minimum height for touch, clipped to a rounded shape for its ripple and
 * announced as a button.
 */
@Composable
private fun LoanAction(label: String, color: Color, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .heightIn(min = 48.dp)
            .clip(RoundedCornerShape(10.dp))
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(label, color = color, softWrap = false, maxLines = 1, style = LandezaType.label)
    }
}
