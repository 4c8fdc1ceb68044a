package com.landeza.app.data.repository

import com.landeza.app.data.AppContainer
import com.landeza.app.data.Money
import com.landeza.app.data.model.UserCurrency
import com.landeza.app.data.remote.ApiClient
import com.landeza.app.data.remote.ApiService
import com.landeza.app.data.remote.CurrencyDto
import com.landeza.app.data.remote.CurrencyRequest
import com.landeza.app.data.todayISO
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** An exchange rate: one unit of [code] in the principal currency, dated [date]; [isManual] when typed by the user. */
data class CurrencyRate(val code: String, val rate: Double, val date: String?, val isManual: Boolean)

/** The user's currencies and their rates to the principal currency. */
class CurrencyRepository(private val api: ApiService = ApiClient.api) {
    private var dtos: List<CurrencyDto> = emptyList()
    private val _currencies = MutableStateFlow<List<UserCurrency>>(emptyList())
    val currencies: StateFlow<List<UserCurrency>> = _currencies.asStateFlow()

    /** The principal currency code; the signed-in user's until the currencies load. */
    val principal: String
        get() = _currencies.value.firstOrNull { it.isPrincipal }?.code
            ?: AppContainer.authRepository.currentUser.value?.principalCurrency ?: "COP"

    /** Units of [to] per unit of [from]; a currency without a known rate counts as 1. */
    fun rate(from: String, to: String): Double {
        if (from == to) return 1.0
        fun r(code: String) = dtos.firstOrNull { it.code == code }?.rate?.takeIf { it > 0 } ?: 1.0
        return r(from) / r(to)
    }

    /** Today's rate of [code], or null when it has none dated today. */
    fun rateToday(code: String): CurrencyRate? = dtos.firstOrNull { it.code == code && it.rateDate == todayISO() }
        ?.let { CurrencyRate(it.code, it.rate, it.rateDate, it.isManual) }

    /** [amount] converted from [from] to [to], or null when either currency has no rate. */
    fun bestEstimate(amount: Double, from: String, to: String): Money? {
        if (from == to) return Money(amount, to)
        val known = dtos.map { it.code }
        if (from !in known || to !in known) return null
        return Money(amount * rate(from, to), to)
    }

    suspend fun setPrincipal(code: String) {
        api.setPrincipalCurrency(CurrencyRequest(code))
        refresh()
    }

    suspend fun add(code: String) {
        api.addCurrency(CurrencyRequest(code))
        refresh()
    }

    suspend fun remove(code: String) {
        api.removeCurrency(code)
        refresh()
    }

    suspend fun refresh() {
        val list = api.getCurrencies()
        dtos = list
        _currencies.value = list.map { UserCurrency(it.code, it.name, it.symbol, it.decimals, it.isPrincipal, it.rate, it.wallets) }
    }

    internal fun clear() {
        dtos = emptyList()
        _currencies.value = emptyList()
    }
}
