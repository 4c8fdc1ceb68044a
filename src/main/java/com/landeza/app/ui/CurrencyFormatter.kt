package com.landeza.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import com.landeza.app.data.AppContainer
import com.landeza.app.data.formatMoney

/** Formats amounts in one currency. */
class CurrencyFormatter(val currency: String) {
    operator fun invoke(amount: Double): String = formatMoney(amount, currency)
    fun format(amount: Double): String = invoke(amount)
}

/** Formatter in the user's principal currency; follows changes of it and of the language. */
@Composable
fun rememberCurrencyFormatter(): CurrencyFormatter {
    val repo = AppContainer.currencyRepository
    val currencies = repo.currencies.collectAsState().value
    val language = rememberAppLanguage()
    val principal = repo.principal
    return remember(principal, language, currencies) { CurrencyFormatter(principal) }
}
