package com.landeza.app.ui.screens.loans

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudDone
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.landeza.app.data.AppContainer
import com.landeza.app.data.model.LoanKind
import com.landeza.app.data.model.Wallet
import com.landeza.app.ui.StringKey
import com.landeza.app.ui.rememberStrings
import com.landeza.app.ui.components.LandezaButton
import com.landeza.app.ui.components.LandezaDraftSheet
import com.landeza.app.ui.components.LandezaText
import com.landeza.app.ui.components.ButtonVariant
import com.landeza.app.ui.theme.LandezaColors
import kotlinx.datetime.LocalDate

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
    val isEdit = draft.id != null
    val isLent = draft.side == LoanKind.LENT
    val principal = AppContainer.currencyRepository.getPrincipal()
    // While set, the sheet is shown without a title.
    var showPerson by remember { mutableStateOf(false) }
    LandezaDraftSheet(
        onDismiss = onDismiss,
        title = if (showPerson) null
                else strings(
                    if (isEdit) StringKey.LOANS_EDIT_TITLE
                    else if (isLent) StringKey.LOANS_NEW_LENT
                    else StringKey.LOANS_NEW_BORROWED
                ),
    ) {
        val reg = AppContainer.currencyRepository
        val selectedWallet = wallets.firstOrNull { it.id == draft.walletId }
        // False when no wallet matches, when there is no rate for today, or when today's rate was
        // entered manually.
        val isForeignDay = selectedWallet != null &&
            reg.rateToday(selectedWallet.currency)?.let { !it.isManual } == true
        // Null when the amount does not parse, no wallet is selected, or no estimate into the
        // principal currency exists.
        val autoPrincipal = draft.amount.toMoneyOrNull()?.let { amt ->
            selectedWallet?.let { reg.bestEstimate(amt, it.currency, principal)?.value }
        }
        LoanNoticeBar(strings, isEdit, autoPrincipal, principal, isForeignDay, c)
        RefRateDisclaimer(strings)
        LoanDetailsSection(
            strings, isLent, draft, wallets, principal,
            onDraftChange, c, { showPerson = it },
        )
        LoanDatesSection(strings, draft, onDraftChange)
        LoanNotesSection(strings, draft, onDraftChange)

        Spacer(Modifier.height(20.dp))
        LandezaButton(
            text = strings(StringKey.ACTION_SAVE),
            onClick = onSave,
            modifier = Modifier.fillMaxWidth(),
        )
        // Delete is offered only for a draft that already has an id.
        if (isEdit) {
            LandezaButton(
                text = strings(StringKey.ACTION_DELETE),
                onClick = onRequestDelete,
                variant = ButtonVariant.Ghost,
                modifier = Modifier.fillMaxWidth(),
            )
        }
        Spacer(Modifier.height(20.dp))
    }
}

@Composable
private fun SyncBadge(synced: Boolean) {
    val c = LandezaColors.current
    val bg = c.surface2
    val fg = if (synced) c.success else c.text3
    Row(
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .clip(RoundedCornerShape(999.dp))
            .background(bg)
            .padding(horizontal = 8.dp, vertical = 2.dp),
    ) {
        Icon(
            if (synced) Icons.Filled.CloudDone else Icons.Filled.CloudOff,
            contentDescription = null,
            tint = fg,
            modifier = Modifier.size(10.dp),
        )
        LandezaText(
            if (synced) "Synced" else "On device",
            fontSize = 10.sp,
            fontWeight = FontWeight.Medium,
            color = fg,
        )
    }
}

/**
 * Day and month are zero-padded to two digits and separated by ". ", so day 5 of month 3 renders
 * as "05. 03. " followed by the year, which is not padded.
 */
private fun LocalDate.format(): String =
    "${dayOfMonth.toString().padStart(2, '0')}. ${monthNumber.toString().padStart(2, '0')}. $year"
