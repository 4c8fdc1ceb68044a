/*
 * Loads the user's wallets from the API into a StateFlow and reloads the whole list after each
 * create, update or delete. While mapping, it tolerates unknown type names and fills in a
 * principal-currency balance when the server omits one, using the rates held by
 * CurrencyRepository.
 */
package com.landeza.app.data.repository

import com.landeza.app.data.AppContainer
import com.landeza.app.data.model.Wallet
import com.landeza.app.data.model.WalletType
import com.landeza.app.data.remote.AccountDto
import com.landeza.app.data.remote.ApiClient
import com.landeza.app.data.remote.ApiService
import com.landeza.app.data.remote.CreateAccountRequest
import com.landeza.app.data.remote.UpdateAccountRequest
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** The user's wallets (backend "accounts") with their balances. */
class WalletRepository(private val api: ApiService = ApiClient.api) {
    private val _wallets = MutableStateFlow<List<Wallet>>(emptyList())
    val wallets: StateFlow<List<Wallet>> = _wallets.asStateFlow()

    suspend fun create(name: String, type: WalletType, initialBalance: Double, currency: String) {
        api.createAccount(CreateAccountRequest(name, type.name, initialBalance, currency))
        refresh()
    }

    suspend fun update(id: String, name: String, type: WalletType) {
        api.updateAccount(id, UpdateAccountRequest(name, type.name))
        refresh()
    }

    suspend fun delete(id: String) {
        api.deleteAccount(id)
        refresh()
    }

    suspend fun refresh() {
        _wallets.value = api.getAccounts().map { it.toWallet() }
    }

    internal fun clear() { _wallets.value = emptyList() }

    private fun AccountDto.toWallet(): Wallet {
        // Rates come from whatever currencies are loaded at mapping time. When none are loaded,
        // rate returns 1 and the fallback balance is just the raw balance.
        val currencies = AppContainer.currencyRepository
        return Wallet(
            id = id, name = name,
            type = runCatching { WalletType.valueOf(type) }.getOrDefault(WalletType.OTHER),
            initialBalance = initialBalance, currentBalance = currentBalance, currency = currency,
            principalBalance = principalBalance ?: (currentBalance * currencies.rate(currency, currencies.principal)),
            movements = movements,
        )
    }
}
