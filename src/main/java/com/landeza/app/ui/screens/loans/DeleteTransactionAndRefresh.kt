package com.landeza.app.ui.screens.loans

import com.landeza.app.data.AppContainer
import com.landeza.app.data.model.Transaction

/**
 * Separate runCatching blocks let the refresh run even if the delete fails; errors are swallowed.
 */
private suspend fun deleteTransactionAndRefresh(toDelete: Transaction) {
    runCatching { AppContainer.transactionRepository.delete(toDelete.id) }
    runCatching { AppContainer.walletRepository.refresh() }
}
