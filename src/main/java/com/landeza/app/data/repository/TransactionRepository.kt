/*
 * Holds the user's transactions in a StateFlow, sorted newest first by date and then time. The
 * list is replaced wholesale by refresh after each API mutation. Loans are rows that carry a
 * loanKind, and outstandingFor derives a loan's remainder from the rows whose parentLoanId names
 * it. toModel and toDto convert to and from the wire form. They resolve categories through
 * CategoryRepository, and a missing currency falls back to the currency of the wallet in
 * WalletRepository, so these conversions depend on wallets having been loaded.
 */
package com.landeza.app.data.repository

import com.landeza.app.data.AppContainer
import com.landeza.app.data.Taxonomy
import com.landeza.app.data.model.LoanKind
import com.landeza.app.data.model.NewTransactionInput
import com.landeza.app.data.model.Transaction
import com.landeza.app.data.model.TransactionKind
import com.landeza.app.data.model.TransactionType
import com.landeza.app.data.remote.ApiClient
import com.landeza.app.data.remote.ApiService
import com.landeza.app.data.remote.AttachmentRequest
import com.landeza.app.data.remote.SettleLoanRequest
import com.landeza.app.data.remote.TransactionDto
import com.landeza.app.data.todayISO
import java.util.Base64
import kotlin.math.abs
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The user's movements, newest first. Loans are transactions with a [LoanKind]; their repayments
 * point back at them through parentLoanId.
 */
class TransactionRepository(
    private val categories: CategoryRepository,
    private val api: ApiService = ApiClient.api,
) {
    private val _transactions = MutableStateFlow<List<Transaction>>(emptyList())
    val transactions: StateFlow<List<Transaction>> = _transactions.asStateFlow()

    /** What is still owed on [loan]: its amount less its repayments, never below 0. */
    fun outstandingFor(loan: Transaction): Double {
        // Signs are ignored on both the loan and its repayments. A loan of -500 with repayments of
        // 200 and 350 gives 500 - 550 = -50, which is clamped to 0.
        val repaid = _transactions.value.filter { it.parentLoanId == loan.id }.sumOf { abs(it.amount) }
        return (abs(loan.amount) - repaid).coerceAtLeast(0.0)
    }

    suspend fun add(input: NewTransactionInput): Transaction {
        val (cat, sub) = categories.wire(input.category)
        // A transaction is sent as LOAN whenever loanKind is set, otherwise as NORMAL.
        val created = api.createTransaction(
            TransactionDto(
                accountId = input.walletId, toAccountId = input.toWalletId, amount = input.amount,
                currency = input.currency, rate = input.rate, date = input.date, time = input.time,
                type = input.type, kind = if (input.loanKind != null) TransactionKind.LOAN else TransactionKind.NORMAL,
                status = input.status, categoryId = cat, subcategoryId = sub, description = input.description,
                counterpartyName = input.counterpartyName, loanKind = input.loanKind, dueDate = input.dueDate,
                merchant = input.merchant, productId = input.productId, budgetId = input.budgetId,
            )
        ).toModel()
        // The returned value is built from the server's response, so a failed reload is swallowed
        // and the caller still gets the created row, while the list may be stale.
        runCatching { refresh() }
        return created
    }

    /** Creates [updated] when [existing] is null, else replaces [existing] with it. */
    suspend fun edit(existing: Transaction?, updated: Transaction) {
        // Both branches send the whole DTO. The refresh that follows is not wrapped, so its
        // failures reach the caller.
        if (existing == null) api.createTransaction(updated.toDto())
        else api.updateTransaction(existing.id, updated.toDto())
        refresh()
    }

    suspend fun updateLoan(id: String, amount: Double, walletId: String, side: LoanKind, counterpartyName: String, dueDate: String?) {
        // A row missing locally triggers one reload. If it is still absent after that, first
        // throws NoSuchElementException.
        val current = _transactions.value.firstOrNull { it.id == id }
            ?: run { refresh(); _transactions.value.first { it.id == id } }
        // The currency follows the chosen wallet when that wallet is in the current list;
        // otherwise the loan keeps its old currency.
        val currency = AppContainer.walletRepository.wallets.value.firstOrNull { it.id == walletId }?.currency
        // walletAmount is cleared. A LENT loan becomes an EXPENSE and any other side becomes an
        // INCOME.
        val updated = current.copy(
            amount = amount, walletAmount = null, walletId = walletId, currency = currency ?: current.currency,
            loanKind = side, type = if (side == LoanKind.LENT) TransactionType.EXPENSE else TransactionType.INCOME,
            counterpartyName = counterpartyName, dueDate = dueDate,
        )
        api.updateTransaction(id, updated.toDto())
        refresh()
    }

    /** Records a repayment of [amount] on the loan [id]; a null [walletId] uses the loan's wallet. */
    suspend fun settleLoan(id: String, amount: Double, walletId: String?) {
        // The repayment is dated today.
        api.settleLoan(id, SettleLoanRequest(amount, walletId, todayISO()))
        refresh()
    }

    /** [wholeSeries] also deletes the recurring series the transaction belongs to. */
    suspend fun delete(id: String, wholeSeries: Boolean = false) {
        api.deleteTransaction(id, wholeSeries)
        refresh()
    }

    suspend fun attach(transactionId: String, name: String, mime: String, bytes: ByteArray) {
        // The bytes travel Base64-encoded inside the JSON request.
        api.attach(transactionId, AttachmentRequest(name, mime, Base64.getEncoder().encodeToString(bytes)))
        refresh()
    }

    /** The stored receipt of [transactionId]. */
    suspend fun attachmentBytes(transactionId: String): ByteArray = api.getAttachment(transactionId).bytes()

    suspend fun removeAttachment(transactionId: String) {
        api.removeAttachment(transactionId)
        refresh()
    }

    suspend fun refresh() {
        // Dates and times are compared as text. Within the same date an empty time sorts after any
        // non-empty one, because descending order puts the smallest string last.
        _transactions.value = api.getTransactions().map { it.toModel() }
            .sortedWith(compareByDescending<Transaction> { it.date }.thenByDescending { it.time })
    }

    internal fun clear() { _transactions.value = emptyList() }

    private fun TransactionDto.toModel(): Transaction {
        // The subcategory id wins over the category id; null means it did not resolve.
        val cat = categories.idForBackendId(subcategoryId ?: categoryId)
        return Transaction(
            id = id, walletId = accountId, toWalletId = toAccountId, amount = amount, walletAmount = accountAmount,
            currency = currency ?: AppContainer.walletRepository.wallets.value.firstOrNull { it.id == accountId }?.currency ?: "COP",
            date = date, time = time.orEmpty(), type = type, kind = kind, status = status,
            category = cat ?: if (type == TransactionType.TRANSFER) Taxonomy.transfer.id else "",
            description = description, counterpartyName = counterpartyName, loanKind = loanKind, dueDate = dueDate,
            recurringSeriesId = recurringSeriesId, merchant = merchant, productId = productId,
            attachmentName = attachmentName, attachmentMime = attachmentMime, attachmentUrl = attachmentUrl,
            settled = settled, parentLoanId = parentLoanId, rate = rate,
        )
    }

    private fun Transaction.toDto(): TransactionDto {
        // An empty category is sent as no category. An empty date becomes today, and an empty time
        // becomes null.
        val (cat, sub) = categories.wire(category.ifEmpty { null })
        return TransactionDto(
            id = id, accountId = walletId, toAccountId = toWalletId, amount = amount, accountAmount = walletAmount,
            currency = currency, rate = rate, date = date.ifEmpty { todayISO() }, time = time.ifEmpty { null },
            type = type, kind = kind, status = status, categoryId = cat, subcategoryId = sub,
            description = description, counterpartyName = counterpartyName, loanKind = loanKind, dueDate = dueDate,
            recurringSeriesId = recurringSeriesId, merchant = merchant, productId = productId,
            attachmentName = attachmentName, attachmentMime = attachmentMime, attachmentUrl = attachmentUrl,
            settled = settled, parentLoanId = parentLoanId,
        )
    }
}
