package com.landeza.app.ui.screens.transactions

import com.landeza.app.data.AppContainer
import com.landeza.app.data.model.Transaction
import com.landeza.app.data.repository.TransactionRepository

/**
 * Deletes a transaction, then refreshes wallets and budgets whether or not
 * the delete succeeded. Each step ignores its own failure.
 */
suspend fun deleteTransactionAndRefresh(
    repository: TransactionRepository,
    transaction: Transaction,
) {
    runCatching {
        // The second argument is true only for transactions in a recurring series.
        repository.delete(transaction.id, transaction.recurringSeriesId != null)
    }
    // Each step has its own block, so one failure never skips a later refresh.
    runCatching { AppContainer.walletRepository.refresh() }
    runCatching { AppContainer.budgetRepository.refresh() }
}
