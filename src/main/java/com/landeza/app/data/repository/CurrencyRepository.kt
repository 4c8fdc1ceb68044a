package com.landeza.app.data.repository

import com.landeza.app.data.AppContainer
import com.landeza.app.data.model.UserCurrency
import com.landeza.app.data.remote.ApiClient
import com.landeza.app.data.remote.ApiService
import com.landeza.app.data.remote.CurrencyRequest
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** The user's currencies and their rates to the principal currency. */
class CurrencyRepository(private val api: ApiService = ApiClient.api) {
    private val _currencies = MutableStateFlow<List<UserCurrency>>(emptyList())
    val currencies: StateFlow<List<UserCurrency>> = _currencies.asStateFlow()

    /** The principal currency code; the signed-in user's until the currencies load. */
    val principal: String
        get() = _currencies.value.firstOrNull { it.isPrincipal }?.code
            ?: AppContainer.authRepository.currentUser.value?.principalCurrency ?: "COP"

    /** Units of [to] per unit of [from]; a currency without a known rate counts as 1. */
    fun rate(from: String, to: String): Double {
        if (from == to) return 1.0
        fun r(code: String) = _currencies.value.firstOrNull { it.code == code }?.rate?.takeIf { it > 0 } ?: 1.0
        return r(from) / r(to)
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
        _currencies.value = api.getCurrencies().map { UserCurrency(it.code, it.name, it.symbol, it.decimals, it.isPrincipal, it.rate, it.wallets) }
    }

    internal fun clear() {
        _currencies.value = emptyList()
    }
}
