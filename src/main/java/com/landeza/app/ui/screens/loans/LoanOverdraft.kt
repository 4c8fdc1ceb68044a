package com.landeza.app.ui.screens.loans

import com.landeza.app.data.model.Wallet

/**
 * Groups a wallet with its available and left amounts, kept as plain Doubles.
 */
private data class LoanOverdraft(
    val wallet: Wallet,
    val available: Double,
    val left: Double,
)
