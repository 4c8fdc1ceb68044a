package com.landeza.app.ui.screens.scanner

import com.landeza.app.data.AppContainer
import com.landeza.app.data.model.NewTransactionInput
import com.landeza.app.data.model.NotificationTone
import com.landeza.app.data.model.TransactionType
import com.landeza.app.data.todayISO
import com.landeza.app.ui.CurrencyFormatter
import com.landeza.app.ui.StringKey

private suspend fun registerPurchase(
    walletId: String,
    found: ScanState.Found,
    amount: Double,
    translate: (StringKey) -> String,
    format: CurrencyFormatter,
    onPurchaseRegistered: () -> Unit,
) {
    // Any exception stops the remaining steps and is discarded. onPurchaseRegistered runs only
    // when every call succeeds.
    runCatching {
        // A blank brand is stored as a null merchant, not an empty string.
        AppContainer.transactionRepository.add(
            NewTransactionInput(
                walletId = walletId,
                description = found.product.name,
                amount = amount,
                type = TransactionType.EXPENSE,
                category = found.product.category,
                date = todayISO(),
                merchant = found.product.brand.ifBlank { null },
                productId = found.product.id,
            )
        )
        // Runs only after the add has returned without throwing.
        AppContainer.walletRepository.refresh()
        // The message is built as prefix, product name, middle, formatted amount, then a final
        // period.
        AppContainer.notificationRepository.add(
            title = translate(StringKey.SCANNER_NOTIF_TITLE),
            message = translate(StringKey.SCANNER_NOTIF_MESSAGE_PREFIX) +
                found.product.name +
                translate(StringKey.SCANNER_NOTIF_MESSAGE_MIDDLE) +
                format(amount) + ".",
            tone = NotificationTone.INFO,
        )
        onPurchaseRegistered()
    }
}
