package com.landeza.app.ui.screens.loans

import com.landeza.app.data.AppContainer
import com.landeza.app.data.model.Transaction

/**
 * The refresh runs even when settling fails; both failures are silently swallowed.
 */
private suspend fun settleLoanAndRefresh(paying: Transaction, amount: Double, walletId: String) {
    runCatching { AppContainer.transactionRepository.settleLoan(paying.id, amount, walletId) }
    runCatching { AppContainer.walletRepository.refresh() }
}
