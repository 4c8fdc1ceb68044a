package com.landeza.app.ui.screens.settings

import com.landeza.app.data.Currencies
import com.landeza.app.data.model.UserCurrency
import com.landeza.app.data.repository.CurrencyRepository
import com.landeza.app.ui.Snack
import com.landeza.app.ui.StringKey
import com.landeza.app.ui.tr

/**
 * One-shot currency add: fires the mutation, then surfaces a localized
 * "added" message via [Snack]. A failed add shows nothing and swallows the
 * exception.
 */
internal class CurrencyAddTask(
    private val repo: CurrencyRepository,
    private val currency: UserCurrency,
) {
    suspend fun run() {
        // Only the code is sent; the currency's name is used only in the message.
        val result = runCatching { repo.add(currency.code) }
        // The message appears only after a successful add.
        if (result.isSuccess) Snack.show(tr(StringKey.CUR_ADDED, Currencies.name(currency.code, currency.name)))
    }
}
