/*
 * Drops a transaction's attachment through the repository, keyed by the transaction id.
 */
package com.landeza.app.ui.screens.transactions

import com.landeza.app.data.model.Transaction
import com.landeza.app.data.repository.TransactionRepository

/**
 * Removes a transaction's attachment, ignoring any failure.
 */
suspend fun removeTransactionAttachment(
    repository: TransactionRepository,
    transaction: Transaction,
) {
    // Returns nothing, so callers cannot tell whether removal succeeded.
    runCatching { repository.removeAttachment(transaction.id) }
}
