/*
 * Immutable wallet snapshot; if no principalBalance is passed, it takes the currentBalance value,
 * and movements starts at zero.
 */
package com.landeza.app.data.model

data class Wallet(
    val id: String,
    val name: String,
    val type: WalletType,
    val initialBalance: Double,
    val currentBalance: Double,
    val currency: String = "COP",
    val principalBalance: Double = currentBalance,
    val movements: Int = 0,
)
