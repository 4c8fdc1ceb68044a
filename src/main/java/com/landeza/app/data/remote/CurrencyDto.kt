package com.landeza.app.data.remote

import kotlinx.serialization.Serializable

/**
 * A currency the user holds. [rate] is the value of one unit in the principal currency (1.0 for
 * the principal), dated [rateDate]; [isManual] marks a rate the user typed.
 */
@Serializable
data class CurrencyDto(
    val code: String,
    val name: String = code,
    val symbol: String = "$",
    val decimals: Int = 2,
    val isPrincipal: Boolean = false,
    val rate: Double = 1.0,
    val rateDate: String? = null,
    val isManual: Boolean = false,
    val wallets: Int = 0,
)

@Serializable
data class CurrencyRequest(val code: String)
