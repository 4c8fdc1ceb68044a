package com.landeza.app.ui.screens.wallets

import com.landeza.app.data.AppContainer
import com.landeza.app.data.model.Wallet
import com.landeza.app.ui.Snack

/** Deletes the wallet, then refreshes transactions; a failed delete shows the error snack. */
internal suspend fun deleteWallet(wallet: Wallet) {
    // Wrapped separately, so the refresh still runs when the delete throws.
    runCatching { AppContainer.walletRepository.delete(wallet.id) }.onFailure(Snack::showError)
    runCatching { AppContainer.transactionRepository.refresh() }
}
