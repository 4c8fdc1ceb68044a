package com.landeza.app.ui.screens.goals

import com.landeza.app.data.AppContainer

/**
 * Rafraîchit le solde du portefeuille ; échec ignoré.
 */
internal suspend fun refreshWallet() {
    // Any exception from refresh is caught and discarded; callers never see it.
    runCatching { AppContainer.walletRepository.refresh() }
}
