/*
 * Renders one transaction row of a grouped lazy list. It looks up the row's wallet, builds a
 * subtitle, and rounds corners only on the group's first and last rows. It also staggers an
 * entrance animation by rowSeq + i and draws dividers between rows. The first row of group 0 is
 * registered as the "mov.row" tour target. Rows are read from items, but isLast is measured
 * against txns, so i must be valid for items while txns decides the corners and dividers.
 */
package com.landeza.app.ui.screens.transactions

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import com.landeza.app.data.fmtDate
import com.landeza.app.data.model.Transaction
import com.landeza.app.data.model.TransactionStatus
import com.landeza.app.data.model.Wallet
import com.landeza.app.ui.components.TransactionRow
import com.landeza.app.ui.screens.addtransaction.shortWallet
import com.landeza.app.ui.theme.LandezaExtraColors
import com.landeza.app.ui.theme.landezaItem
import com.landeza.app.ui.theme.landezaRise
import com.landeza.app.ui.tour.tourTarget

@Composable
fun LazyItemScope.TransactionItemContent(
    items: List<Transaction>,
    txns: List<Transaction>,
    rowSeq: Int,
    groupIndex: Int,
    wallets: State<List<Wallet>>,
    introPlayed: MutableState<Boolean>,
    onOpenDetail: (String) -> Unit,
    colors: LandezaExtraColors,
    i: Int,
) {
    val txn = items[i]
    // If no wallet matches, this is null and the wallet part is left out of the subtitle.
    val wallet = wallets.value.find { it.id == txn.walletId }
    val isPlanned = txn.status == TransactionStatus.PLANNED
    // listOfNotNull drops the missing parts, so no stray " · " appears. For example, a planned row
    // with no wallet shows only the formatted date.
    val txnSubtitle = if (isPlanned) {
        listOfNotNull(
            fmtDate(txn.date),
            wallet?.name?.shortWallet(),
        ).joinToString(" · ")
    } else {
        listOfNotNull(
            (txn.merchant ?: txn.counterpartyName)?.takeIf { it.isNotBlank() },
            wallet?.name?.shortWallet(),
        ).joinToString(" · ")
    }
    // A one-row group is both first and last, so all four corners get the 20dp radius.
    val isFirst = i == 0
    val isLast = i == txns.lastIndex
    val shape = RoundedCornerShape(
        topStart = if (isFirst) 20.dp else 0.dp,
        topEnd = if (isFirst) 20.dp else 0.dp,
        bottomEnd = if (isLast) 20.dp else 0.dp,
        bottomStart = if (isLast) 20.dp else 0.dp,
    )
    // Offsetting by rowSeq staggers this group's animation after the rows before it. For example,
    // rowSeq 5 with i 2 uses index 7.
    val appear = landezaItem().landezaRise(rowSeq + i, introPlayed.value)
    Column(
        modifier = appear
            .then(if (groupIndex == 0 && i == 0) Modifier.tourTarget("mov.row", 20.dp) else Modifier)
            .fillMaxWidth()
            .clip(shape)
            .background(MaterialTheme.colorScheme.surface)
            .cardBorder(MaterialTheme.colorScheme.outline, isFirst, isLast),
    ) {
        TransactionRow(
            txn = txn,
            subtitle = txnSubtitle,
            onClick = { onOpenDetail(txn.id) },
        )
        // The last row gets no divider, so the rounded bottom edge stays clean.
        if (!isLast) {
            HorizontalDivider(
                modifier = Modifier.padding(horizontal = 16.dp),
                thickness = 1.dp,
                color = colors.dividerSubtle,
            )
        }
    }
}
