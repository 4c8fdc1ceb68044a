package com.landeza.app.ui.screens.loans

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import com.landeza.app.data.AppContainer
import com.landeza.app.data.model.Wallet
import com.landeza.app.ui.CurrencyFormatter
import com.landeza.app.ui.StringKey
import com.landeza.app.ui.components.AmountHeroField
import com.landeza.app.ui.components.DraftSheetPrimaryButton
import com.landeza.app.ui.components.SheetPageHeader
import com.landeza.app.ui.components.SheetPill
import com.landeza.app.ui.components.StepChoiceRow
import com.landeza.app.ui.components.StepOptionGroup
import com.landeza.app.ui.components.V2Icon
import com.landeza.app.ui.components.V2Icons
import com.landeza.app.ui.screens.addtransaction.AmountPad
import com.landeza.app.ui.theme.LandezaExtraColors
import com.landeza.app.ui.theme.LandezaType

/**
 * Conteúdo da folha de pagamento do empréstimo: mostra a lista de carteiras quando o seletor
 * está aberto, senão o formulário (valor, atalho de quitação, opções e botão de registro).
 */
@Composable
private fun ColumnScope.loanPaySheetContent(
    strings: (StringKey) -> String,
    lent: Boolean,
    walletPickerOpen: MutableState<Boolean>,
    wallets: List<Wallet>,
    walletName: (Wallet) -> String,
    selectedWalletId: MutableState<String?>,
    owed: Double,
    overpaid: Boolean,
    onRegister: (Double, String?) -> Unit,
    formatter: CurrencyFormatter,
    settleAmount: Double,
    amountState: MutableState<String>,
    colors: LandezaExtraColors,
) {
    if (walletPickerOpen.value) {
        // Back only closes the picker and keeps the earlier wallet selection.
        SheetPageHeader(
            title = strings(
                if (lent) StringKey.LOANS_PAYMENT_WALLET_LENT
                else StringKey.LOANS_PAYMENT_WALLET_BORROWED
            ),
            onBack = { walletPickerOpen.value = false },
        )
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Choosing a wallet stores its id and closes the picker in one step. The current
            // choice is marked by matching id.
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
        // Return early: while the picker is open, the amount form below is not composed at all, so
        // only one of the two views shows.
        return
    }
    Column(verticalArrangement = Arrangement.spacedBy(20.dp)) {
        // Valor + aviso de excesso + atalho para quitar o saldo.
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            AmountHeroField(strings(StringKey.GOAL_CONTRIBUTION_AMOUNT), amountState.value, { amountState.value = it }, AppContainer.currencyRepository.principal)
            if (overpaid) Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                V2Icon(V2Icons.alertCircle, colors.negative, 16.dp)
                // The warning fills the localized template with the formatted settleAmount.
                Text(
                    text = String.format(strings(StringKey.LOANS_PAY_OVER), formatter(settleAmount)),
                    color = colors.negative,
                    style = LandezaType.bodySm,
                )
            }
            // Marked selected only when owed equals settleAmount exactly, as a plain Double
            // comparison. Tapping writes settleAmount back into the amount text through
            // AmountPad.numStr, so the field and owed agree again.
            SheetPill(strings(StringKey.LOANS_SETTLE_ALL_SHORTCUT) + " · " + formatter(settleAmount), selected = owed == settleAmount, onClick = {
                amountState.value = AmountPad.numStr(settleAmount)
            })
        }
        // Opções do pagamento (carteira).
        StepOptionGroup { loanPaySheetStepOptions(strings, wallets, walletName, selectedWalletId, walletPickerOpen) }
        // Registering requires a positive owed amount, no overpayment and a chosen wallet. The
        // click handler gets owed and the wallet id, not the raw text.
        DraftSheetPrimaryButton(
            label = strings(StringKey.LOANS_REGISTER_PAYMENT),
            enabled = owed > 0.0 && !overpaid && selectedWalletId.value != null,
            onClick = { loanPaySheetRegister(onRegister, owed, selectedWalletId) },
        )
    }
}
