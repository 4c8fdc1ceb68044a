package com.landeza.app.ui.screens.goals

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.landeza.app.ui.StringKey
import com.landeza.app.ui.tr
import com.landeza.app.ui.components.AmountHeroField
import com.landeza.app.ui.components.LandezaDraftSheet
import com.landeza.app.ui.components.DraftSheetPrimaryButton
import com.landeza.app.ui.components.ScrollPillRow
import com.landeza.app.ui.components.SheetPageHeader
import com.landeza.app.ui.components.StepChoiceRow
import com.landeza.app.ui.components.StepOptionGroup
import com.landeza.app.ui.components.StepOptionRow
import com.landeza.app.ui.components.V2Icon
import com.landeza.app.ui.components.V2Icons
import com.landeza.app.ui.components.V2Pill
import com.landeza.app.ui.components.shortWalletName
import com.landeza.app.ui.screens.addtransaction.AmountPad
import com.landeza.app.ui.theme.LandezaType

@Composable
private fun GoalPaySheet(
    goalId: String,
    goalsVm: GoalsViewModel,
    onDone: () -> Unit,
) {
    val goals by goalsVm.goals.collectAsState()
    val wallets by goalsVm.wallets.collectAsState()
    val baseCurrency by goalsVm.baseCurrency.collectAsState()
    // Null when the id is not in the list. The limit and plan amount are then derived from nulls.
    val goal = goals.firstOrNull { it.id == goalId }
    val amountLimit = goalPayAmountLimit(goal?.currentAmount, goal?.targetAmount)
    // A zero or missing monthly target drops the plan pill from the quick amounts.
    val planAmount = goal?.monthlyTarget?.takeIf { it > 0.0 }
    val context = LocalContext.current
    val label = LocalLabel.current
    val formatter = LocalCurrencyFormatter.current
    val colors = LandezaTheme.colors
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    val uiScope = rememberCoroutineScope()
    var walletStep by remember { mutableStateOf(false) }
    var amountText by remember { mutableStateOf("") }
    var selectedWalletId by remember { mutableStateOf<String?>(null) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    var isSaving by remember { mutableStateOf(false) }
    var submitOnce by remember { mutableStateOf(false) }
    // Seeded once from amountLimit, or 0.0 when it is null. remember has no key, so later changes
    // to the limit do not update it. At 0 the quick-amount pills are hidden and the warning shows
    // the full label instead of a maximum.
    var helperPayAmount by remember { mutableStateOf(amountLimit ?: 0.0) }
    // A null parse result counts as 0, which keeps the save button disabled.
    val currentAmount = DecimalAmount.parsePositive(amountText) ?: 0.0
    // Never true when amountLimit is null. Once the typed amount reaches the limit, the warning
    // row shows and save is disabled.
    val isFinal = amountLimit != null && currentAmount >= amountLimit
    // Null when the chosen id is not in the current list. The wallet row then falls back to the
    // pick prompt.
    val selectedWallet = wallets.firstOrNull { it.id == selectedWalletId }
    LandezaDraftSheet(onDismiss = onDone) {
        // ── Wallet Picker sheet (content swap, no dialog) ───────────────
        if (walletStep) {
            SheetPageHeader(
                title = label(StringKey.GOAL_CONTRIBUTION_WALLET),
                onBack = { walletStep = false },
            )
            Column(
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                wallets.forEach { wallet ->
                    val subtitle = shortWalletName(wallet.name) +
                        if (wallet.currency != baseCurrency) " · ${wallet.currency}" else ""
                    // Choosing a wallet also returns to the pay page.
                    StepChoiceRow(
                        title = subtitle,
                        selected = selectedWalletId == wallet.id,
                        onClick = {
                            selectedWalletId = wallet.id
                            walletStep = false
                        },
                    )
                }
            }
            // Returning here makes the picker replace the pay page inside the same sheet, not
            // stack a dialog on top of it.
            return@LandezaDraftSheet
        }

        // ── Pay page (own page, no tabs) ────────────────────────────────
        Column(
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            Column(
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Any edit clears the previous error so it does not outlive the input that caused
                // it.
                AmountHeroField(
                    label = label(StringKey.GOAL_CONTRIBUTION_AMOUNT),
                    value = amountText,
                    onValueChange = { amountText = it; errorMessage = null },
                    currency = baseCurrency,
                    accessibilityLabel = tr(StringKey.GOAL_PAY_AMOUNT),
                )
                if (isFinal) {
                    // A polite live region makes screen readers announce the warning when it
                    // appears, without interrupting.
                    Row(
                        modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        V2Icon(V2Icons.warn, color = colors.negative, size = 16.dp)
                        Text(
                            text = if (helperPayAmount > 0) {
                                tr(StringKey.GOAL_PAY_MAX, formatter(helperPayAmount))
                            } else {
                                label(StringKey.GOAL_PAY_FULL)
                            },
                            color = colors.negative,
                            style = LandezaType.bodySm.copy(
                                fontWeight = FontWeight.SemiBold,
                                fontFeatureSettings = "tnum",
                            ),
                        )
                    }
                }
            }

            if (helperPayAmount > 0) {
                val quickAmounts = listOfNotNull(
                    helperPayAmount to tr(StringKey.GOAL_PAY_COMPLETE, formatter(helperPayAmount)),
                    planAmount?.let { it to tr(StringKey.GOAL_PAY_PLAN_AMOUNT, formatter(it)) },
                )
                // Amounts within half a cent count as the same
                val selectedQuickIndex = quickAmounts.indexOfFirst {
                    // Half-cent tolerance, so 12.344 against 12.34 (difference 0.004) still marks
                    // the pill selected. indexOfFirst gives -1 when no pill matches.
                    kotlin.math.abs(it.first - currentAmount) < 0.005
                }
                ScrollPillRow(
                    selectedIndex = selectedQuickIndex,
                    modifier = Modifier.semantics {
                        contentDescription = label(StringKey.GOAL_PAY_QUICK)
                    },
                ) {
                    // Tapping a pill writes the formatted amount into the text field, so the field
                    // stays the single source of the amount.
                    quickAmounts.forEach { (rawAmount, quickLabel) ->
                        V2Pill(
                            label = quickLabel,
                            active = kotlin.math.abs(rawAmount - currentAmount) < 0.005,
                            onClick = {
                                amountText = AmountPad.numStr(rawAmount)
                                errorMessage = null
                            },
                        )
                    }
                }
            }

            // With no wallets there is no row to choose one, so the save button cannot become
            // enabled.
            if (wallets.isEmpty()) {
                Text(
                    text = label(StringKey.ADD_TXN_NO_WALLET_SUBTITLE),
                    color = colors.textDim,
                    fontSize = 12.sp,
                )
            } else {
                StepOptionGroup {
                    StepOptionRow(
                        icon = V2Icons.wallet,
                        title = label(StringKey.NM_WALLET),
                        subtitle = selectedWallet?.let { w ->
                            shortWalletName(w.name) +
                                if (w.currency != baseCurrency) " · ${w.currency}" else ""
                        } ?: label(StringKey.NM_PICK_WALLET),
                        onClick = { walletStep = true },
                    )
                }
            }

            errorMessage?.let { msg ->
                Text(msg, color = colors.negative, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            }
            // Needs no save in progress, a positive amount below the limit and a chosen wallet.
            DraftSheetPrimaryButton(
                text = label(StringKey.GOAL_CONTRIBUTION_SAVE),
                enabled = !isSaving && currentAmount > 0 && !isFinal && selectedWalletId != null,
                onClick = { pay(false) },
            )
        }
    }
}
