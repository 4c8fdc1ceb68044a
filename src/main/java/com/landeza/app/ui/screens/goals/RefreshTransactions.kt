package com.landeza.app.ui.screens.goals

import com.landeza.app.data.AppContainer

/**
 * Rafraîchit l'historique des transactions ; échec ignoré.
 */
internal suspend fun refreshTransactions() {
    // Any exception from refresh is caught and discarded; callers never see it.
    runCatching { AppContainer.transactionRepository.refresh() }
}
