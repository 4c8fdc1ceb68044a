package com.landeza.app.data.remote

import com.landeza.app.data.model.LoanKind
import com.landeza.app.data.model.TransactionKind
import com.landeza.app.data.model.TransactionStatus
import com.landeza.app.data.model.TransactionType
import kotlinx.serialization.Serializable

/**
 * The wire transaction, also the body of create and update (id ignored there). Categories are
 * backend ids; accountAmount is the amount in the account's currency.
 */
@Serializable
data class TransactionDto(
    val id: String = "",
    val accountId: String? = null,
    val toAccountId: String? = null,
    val amount: Double,
    val accountAmount: Double? = null,
    val currency: String? = null,
    val rate: Double? = null,
    val date: String,
    val time: String? = null,
    val type: TransactionType,
    val kind: TransactionKind = TransactionKind.NORMAL,
    val status: TransactionStatus = TransactionStatus.RECORDED,
    val categoryId: String? = null,
    val subcategoryId: String? = null,
    val description: String = "",
    val counterpartyName: String? = null,
    val loanKind: LoanKind? = null,
    val dueDate: String? = null,
    val recurringSeriesId: String? = null,
    val merchant: String? = null,
    val productId: String? = null,
    val budgetId: String? = null,
    val attachmentName: String? = null,
    val attachmentMime: String? = null,
    val attachmentUrl: String? = null,
    val settled: Boolean = false,
    val parentLoanId: String? = null,
)

typealias RecurringOccurrenceTransactionDto = TransactionDto

/** [data] is the file's bytes in base64. */
@Serializable
data class AttachmentRequest(val name: String, val mime: String, val data: String)

/** A repayment of a loan; accountId null takes the loan's account. */
@Serializable
data class SettleLoanRequest(val amount: Double, val accountId: String? = null, val date: String? = null)
