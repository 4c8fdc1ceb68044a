package com.landeza.app.ui.screens.loans

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.landeza.app.data.model.Wallet
import com.landeza.app.ui.StringKey
import com.landeza.app.ui.components.StepOptionRow
import com.landeza.app.ui.components.V2Icons
import com.landeza.app.ui.theme.LandezaType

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
    // The prompt also shows when the id matches no wallet or walletName returns null. The click
    // lambda is remembered without keys, so it keeps the first walletPickerVisible passed in.
    StepOptionRow(
        icon = V2Icons.wallet,
        title = text(StringKey.NM_WALLET),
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
    // Precondition: a wallet must be selected before this runs, since a null id throws here
    // instead of reaching onConfirm.
    onConfirm(amount, selectedWalletId.value!!)
}

@Composable
private fun LoanAction(label: String, color: Color, onClick: () -> Unit) {
    // The minimum height keeps a 48dp touch target. Clipping before clickable keeps the ripple
    // inside the rounded corners.
    Box(
        modifier = Modifier
            .heightIn(min = 48.dp)
            .clip(RoundedCornerShape(10.dp))
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The label stays on one line and never wraps.
        Text(label, color = color, softWrap = false, maxLines = 1, style = LandezaType.label)
    }
}
