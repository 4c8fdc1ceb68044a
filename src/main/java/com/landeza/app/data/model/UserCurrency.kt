/*
 * Immutable record of one currency a user holds, with its rate and wallet count.
 */
package com.landeza.app.data.model

data class UserCurrency(
    val code: String,
    val name: String,
    val symbol: String,
    val decimals: Int,
    val isPrincipal: Boolean,
    val rate: Double,
    val wallets: Int,
)
