/*
 * Removes the given currency from the repository by its code alone. Any exception thrown by remove
 * is caught and not rethrown to the calling coroutine, and a successful removal shows no message.
 */
package com.landeza.app.ui.screens.settings

import com.landeza.app.data.model.UserCurrency
import com.landeza.app.data.repository.CurrencyRepository
import com.landeza.app.ui.Snack

// ---------------------------------------------------------------------------
// Remove a currency. A failure shows the error snack.
// ---------------------------------------------------------------------------

internal class CurrencyRemoveTask(
    private val repo: CurrencyRepository,
    private val currency: UserCurrency,
) {
    suspend fun run() {
        runCatching { repo.remove(currency.code) }.onFailure(Snack::showError)
    }
}
