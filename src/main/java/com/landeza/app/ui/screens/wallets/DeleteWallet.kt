package com.landeza.app.ui.screens.wallets

import com.landeza.app.data.AppContainer
import com.landeza.app.data.model.Wallet

/** Deletes the wallet, then refreshes transactions; failures are ignored. */
internal suspend fun deleteWallet(wallet: Wallet) {
    // Wrapped separately, so the refresh still runs when the delete throws.
    runCatching { AppContainer.walletRepository.delete(wallet.id) }
    runCatching { AppContainer.transactionRepository.refresh() }
}
