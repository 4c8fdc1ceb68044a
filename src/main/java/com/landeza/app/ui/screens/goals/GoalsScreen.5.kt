package com.landeza.app.ui.screens.goals

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.buildAnnotatedString
import com.landeza.app.data.AppContainer
import com.landeza.app.data.formatMoney
import com.landeza.app.data.model.Goal
import com.landeza.app.data.model.Wallet
import com.landeza.app.data.model.WalletType
import com.landeza.app.ui.StringKey
import com.landeza.app.ui.rememberCurrencyFormatter
import com.landeza.app.ui.rememberStrings
import com.landeza.app.ui.tr
import com.landeza.app.ui.components.LandezaDraftSheet
import com.landeza.app.ui.components.OverdraftDialog
import com.landeza.app.ui.components.shortWalletName
import com.landeza.app.ui.screens.addtransaction.AmountPad
import com.landeza.app.ui.screens.addtransaction.overdraftAfter
import com.landeza.app.ui.screens.budgets.PlanesPrefs
import com.landeza.app.ui.theme.LandezaColors
import kotlinx.coroutines.CoroutineScope

/**
 * Sheet for paying into a goal from one of the wallets. The amount is entered in the principal
 * currency and converted to the selected wallet's currency when checking for an overdraft.
 */
@Composable
private fun GoalPaySheet(
    goal: Goal,
    wallets: List<Wallet>,
    snackbarHostState: SnackbarHostState,
    screenScope: CoroutineScope,
    onDismiss: () -> Unit
) {
    val strings = rememberStrings()
    val fmt = rememberCurrencyFormatter()
    val colors = LandezaColors.current
    val context = LocalContext.current
    // This scope is cancelled when the sheet leaves composition. The caller's screenScope is
    // passed on separately.
    val scope = rememberCoroutineScope()
    val payInput = remember { mutableStateOf("") }
    // Default to the goal plan's wallet, then the wallet saved in PlanesPrefs,
    // whichever still exists, otherwise the first wallet.
    val selectedWalletId = remember {
        mutableStateOf(
            listOfNotNull(goal.plan?.walletId, PlanesPrefs.payWallet(context))
                .firstOrNull { id -> wallets.any { it.id == id } }
                ?: wallets.firstOrNull()?.id
        )
    }
    val errorText = remember { mutableStateOf<String?>(null) }
    val isProcessing = remember { mutableStateOf(false) }
    val overdraftAmount = remember { mutableStateOf<Double?>(null) }
    // What is left to save, never below zero.
    val remainingAmount = remember { mutableStateOf(goal.remaining.coerceAtLeast(0.0)) }
    val payAmount = AmountPad.eval(payInput.value)
    // The 0.005 tolerance absorbs rounding below half a minor unit. For example, with 10.00
    // remaining, an entry of 10.004 does not count as exceeding it.
    val exceedsRemaining = payAmount > remainingAmount.value + 0.005
    // Planned amount, only while it is below what is left to save.
    val plannedAmount = goal.plan?.amount?.takeIf { it < remainingAmount.value }
    val principal = AppContainer.currencyRepository.principal

    // When set, the sheet shows no title or note.
    val sheetClosed = remember { mutableStateOf(false) }

    val selectedWallet = wallets.firstOrNull { it.id == selectedWalletId.value }
    // This is null when no wallet matches the selected id. The amount is converted from the
    // principal currency to the wallet's currency first, using the rate from principal to
    // w.currency.
    val overdraftNeeded = selectedWallet?.let { w ->
        val owerMinor = overdraftAfter(
            currentBalanceMinor = w.currentBalance,
            txMinor = payAmount * AppContainer.currencyRepository.rate(principal, w.currency),
            principalSigned = 0.0,
            isCredit = w.type == WalletType.BANK_CREDIT,
            regulated = false
        )
        owerMinor
    }

    LandezaDraftSheet(
        onDismiss = onDismiss,
        title = if (sheetClosed.value) null else "${strings(StringKey.GOAL_CONTRIBUTION_TITLE)} ${goal.name}",
        note = if (sheetClosed.value) null else buildAnnotatedString {
            // Shows the remaining amount and the target.
            append(String.format(strings(StringKey.GOAL_PAY_NOTE),
                fmt(remainingAmount.value),
                fmt(goal.targetAmount)))
        }
    ) {
        goalPaySheetContent(
            strings = strings,
            sheetClosed = sheetClosed,
            wallets = wallets,
            principal = principal,
            selectedWalletId = selectedWalletId,
            fmt = fmt,
            plannedAmount = plannedAmount,
            colors = colors,
            payAmount = payAmount,
            exceedsRemaining = exceedsRemaining,
            overdraftNeeded = overdraftNeeded,
            scope = scope,
            goal = goal,
            context = context,
            onDismiss = onDismiss,
            screenScope = screenScope,
            snackbarHostState = snackbarHostState,
            payInput = payInput,
            errorText = errorText,
            remainingAmount = remainingAmount,
            selectedWallet = selectedWallet,
            isProcessing = isProcessing,
            overdraftAmount = overdraftAmount
        )
    }
    // The dialog appears only while an overdraft amount is pending and a wallet is still selected.
    // In the dialog, spendValue is pendingOverdraft minus the wallet balance, and leftValue is
    // pendingOverdraft itself.
    val pendingOverdraft = overdraftAmount.value
    if (pendingOverdraft != null && selectedWallet != null) {
        // Dismissing clears overdraftAmount, which hides the dialog. Confirming calls payGoal with
        // skipOverdraftCheck = true, because the user has just accepted the overdraft here.
        OverdraftDialog(
            title = strings(StringKey.NM_OVERDRAFT_TITLE),
            body = tr(StringKey.GOAL_PAY_OVERDRAFT_BODY, shortWalletName(selectedWallet.name)),
            availableLabel = strings(StringKey.NM_OVERDRAFT_AVAILABLE),
            availableValue = formatMoney(selectedWallet.currentBalance, selectedWallet.currency),
            spendLabel = strings(StringKey.GOAL_PAY_OVERDRAFT_SPEND),
            spendValue = formatMoney(pendingOverdraft - selectedWallet.currentBalance, selectedWallet.currency),
            leftLabel = strings(StringKey.NM_OVERDRAFT_LEFT),
            leftValue = formatMoney(pendingOverdraft, selectedWallet.currency),
            reviewHint = strings(StringKey.NM_OVERDRAFT_REVIEW),
            confirmLabel = strings(StringKey.GOAL_PAY_OVERDRAFT_CONFIRM),
            onDismiss = { overdraftAmount.value = null },
            onConfirm = {
                payGoal(
                    overdraftNeeded = overdraftNeeded,
                    scope = scope,
                    selectedWalletId = selectedWalletId,
                    overdraftAmount = overdraftAmount,
                    isProcessing = isProcessing,
                    goal = goal,
                    payAmount = payAmount,
                    strings = strings,
                    context = context,
                    onDismiss = onDismiss,
                    screenScope = screenScope,
                    remainingAmount = remainingAmount,
                    errorText = errorText,
                    snackbarHostState = snackbarHostState,
                    skipOverdraftCheck = true
                )
            }
        )
    }
}
