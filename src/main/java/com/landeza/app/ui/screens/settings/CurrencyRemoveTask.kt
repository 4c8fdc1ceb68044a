package com.landeza.app.ui.screens.settings

import com.landeza.app.data.model.UserCurrency
import com.landeza.app.data.repository.CurrencyRepository

// ---------------------------------------------------------------------------
// Remove a currency. Failures are swallowed.
// ---------------------------------------------------------------------------

internal class CurrencyRemoveTask(
    private val repo: CurrencyRepository,
    private val currency: UserCurrency,
) {
    suspend fun run() {
        // The error is dropped, so the caller cannot tell a failed remove from a successful one.
        runCatching { repo.remove(currency.code) }
    }
}
