package com.landeza.app.data.remote

import kotlinx.serialization.Serializable

/** A wallet; type is a WalletType name, balances come computed from its transactions. */
@Serializable
data class AccountDto(
    val id: String,
    val name: String,
    val type: String,
    val initialBalance: Double = 0.0,
    val currentBalance: Double = 0.0,
    val currency: String = "COP",
    val principalBalance: Double? = null,
    val movements: Int = 0,
)
