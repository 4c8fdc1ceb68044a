package com.landeza.app.data.model

/**
 * One movement. Dates are ISO yyyy-MM-dd, time HH:mm; amount is in [currency], walletAmount in the
 * wallet's currency when they differ. Loans carry a [loanKind]; repayments point at [parentLoanId].
 */
data class Transaction(
    val id: String = "",
    val walletId: String? = null,
    val toWalletId: String? = null,
    val amount: Double,
    val walletAmount: Double? = null,
    val currency: String = "COP",
    val date: String = "",
    val time: String = "",
    val type: TransactionType,
    val kind: TransactionKind = TransactionKind.NORMAL,
    val status: TransactionStatus = TransactionStatus.RECORDED,
    val category: String = "",
    val description: String = "",
    val counterpartyName: String? = null,
    val loanKind: LoanKind? = null,
    val dueDate: String? = null,
    val recurringSeriesId: String? = null,
    val merchant: String? = null,
    val productId: String? = null,
    val attachmentName: String? = null,
    val attachmentMime: String? = null,
    val attachmentUrl: String? = null,
    val settled: Boolean = false,
    val parentLoanId: String? = null,
    val rate: Double? = null,
)
