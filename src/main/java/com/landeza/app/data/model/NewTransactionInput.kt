package com.landeza.app.data.model

import com.landeza.app.data.todayISO

/** Input of TransactionRepository.add; [category] is a local category id. */
data class NewTransactionInput(
    val walletId: String,
    val amount: Double,
    val type: TransactionType,
    val date: String = todayISO(),
    val description: String = "",
    val category: String? = null,
    val counterpartyName: String? = null,
    val dueDate: String? = null,
    val loanKind: LoanKind? = null,
    val merchant: String? = null,
    val productId: String? = null,
    val toWalletId: String? = null,
    val time: String? = null,
    val currency: String? = null,
    val rate: Double? = null,
    val status: TransactionStatus = TransactionStatus.RECORDED,
    val budgetId: String? = null,
)
