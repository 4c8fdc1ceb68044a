package com.landeza.app.ui.screens.loans

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.text.buildAnnotatedString
import com.landeza.app.data.AppContainer
import com.landeza.app.data.model.LoanKind
import com.landeza.app.data.model.Transaction
import com.landeza.app.data.model.Wallet
import com.landeza.app.ui.StringKey
import com.landeza.app.ui.rememberCurrencyFormatter
import com.landeza.app.ui.rememberStrings
import com.landeza.app.ui.components.LandezaDraftSheet
import com.landeza.app.ui.components.DateOptionRow
import com.landeza.app.ui.components.StepDivider
import com.landeza.app.ui.components.StepOptionRow
import com.landeza.app.ui.components.V2Icons
import com.landeza.app.ui.components.shortWalletName
import com.landeza.app.ui.screens.addtransaction.AmountPad
import com.landeza.app.ui.theme.LandezaColors

// Part of the loans screen's top-level functions: the draft sheet's change handlers and
// its wallet and due-date rows, and the loan payment sheet with its state helpers.
// loanPaySheetContent is declared with the screen's other functions.
private fun pickWallet(
    onDraftChange: (LoanDraft) -> Unit,
    draft: LoanDraft,
    wallet: Wallet,
    walletPickerOpen: MutableState<Boolean>
) {
    // Closes the picker once a wallet is chosen, so a single tap both selects and dismisses.
    onDraftChange(draft.copy(walletId = wallet.id))
    walletPickerOpen.value = false
}
private fun changeKind(onDraftChange: (LoanDraft) -> Unit, draft: LoanDraft, kind: LoanKind) {
    onDraftChange(draft.copy(kind = kind))
}
private fun changeNote(onDraftChange: (LoanDraft) -> Unit, draft: LoanDraft, note: String) {
    onDraftChange(draft.copy(note = note))
}
private fun changeCounterparty(onDraftChange: (LoanDraft) -> Unit, draft: LoanDraft, counterparty: String) {
    onDraftChange(draft.copy(counterparty = counterparty))
}
@Composable
private fun ColumnScope.walletAndDueRows(
    list: List<Wallet>,
    strings: (StringKey) -> String,
    draft: LoanDraft,
    onDraftChange: (LoanDraft) -> Unit,
    principalCurrency: String,
    walletPickerState: MutableState<Boolean>
) {
    // The wallet row and its divider appear only when wallets exist. The due-date row always
    // shows.
    if (list.isNotEmpty()) {
        // Shows "—" when the draft's wallet is not in the list. The currency suffix appears only
        // when it differs from the principal, e.g. an EUR wallet with a USD principal gets " ·
        // EUR".
        StepOptionRow(
            icon = V2Icons.Wallet,
            label = strings(StringKey.NM_WALLET),
            value = list.firstOrNull { it.id == draft.walletId }
                ?.let { wallet -> shortWalletName(wallet.name) + if (wallet.currency != principalCurrency) " · ${wallet.currency}" else "" } ?: "—",
            onClick = { walletPickerState.value = true }
        )
        StepDivider()
    }
    DateOptionRow(
        label = strings(StringKey.LOANS_DUE_ROW),
        value = draft.dueDate,
        emptyLabel = strings(StringKey.LOANS_NO_DATE),
        showCalendar = true,
        onValueChange = { onDraftChange(draft.copy(dueDate = it)) }
    )
}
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
    // Falls back to the description when no counterparty name is set.
    val person = transaction.counterpartyName ?: transaction.description
    // Prefilled with the full outstanding amount. Not keyed, so a new outstanding value does not
    // overwrite what the user typed.
    val amountStr = remember { mutableStateOf(AmountPad.numStr(outstanding)) }
    // Keeps the loan's wallet while it still exists, otherwise falls back to the first wallet.
    val selectedWallet = remember {
        // Computed only on first composition; later changes to wallets do not move the selection.
        // Null when there are no wallets.
        mutableStateOf(transaction.walletId?.takeIf { id -> wallets.any { it.id == id } } ?: wallets.firstOrNull()?.id)
    }
    // Re-evaluated from the typed text on every recomposition, so delta and invalid always match
    // the pad.
    val delta = AmountPad.eval(amountText(amountStr))
    // Paying exactly the outstanding amount is allowed. Only an amount above it is flagged.
    val invalid = delta > outstanding
    val principalCurrency = AppContainer.currencyRepository.getPrincipal()
    // Same label rule as the draft sheet's wallet row.
    val walletLabel: (Wallet) -> String = { wallet ->
        shortWalletName(wallet.name) + if (wallet.currency != principalCurrency) " · ${wallet.currency}" else ""
    }
    val transformed = remember { mutableStateOf(false) }

    LandezaDraftSheet(
        onDismiss = onDismiss,
        title = if (isConfirming(transformed)) null else String.format(
            strings(if (isLent) StringKey.LOANS_PAY_TITLE_LENT else StringKey.LOANS_PAY_TITLE_BORROWED),
            person
        ),
        subtitle = if (isConfirming(transformed)) null else buildAnnotatedString {
            // Outstanding first, then the loan's original amount.
            append(String.format(strings(StringKey.LOANS_PAY_NOTE), format(outstanding), format(transaction.amount)))
        },
        body = {
            loanPaySheetContent(
                strings = strings,
                isLent = isLent,
                scale = transformed,
                wallets = wallets,
                walletLabel = walletLabel,
                selectedWallet = selectedWallet,
                delta = delta,
                invalid = invalid,
                onConfirm = onConfirm,
                format = format,
                outstanding = outstanding,
                amountStr = amountStr,
                colors = colors,
                scope = this
            )
        }
    )
}
private fun amountText(state: MutableState<String>): String = state.value
private fun selectedWalletId(state: MutableState<String?>): String? = state.value
private fun isConfirming(state: MutableState<Boolean>): Boolean = state.value
private fun setConfirming(state: MutableState<Boolean>, value: Boolean) { state.value = value }
