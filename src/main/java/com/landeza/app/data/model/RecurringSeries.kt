package com.landeza.app.data.model

import com.landeza.app.data.todayISO

/** A repeating transaction; fixed expenses are series with [isFixed] and a [payDay]. */
data class RecurringSeries(
    val id: String,
    val name: String,
    val amount: Double,
    val type: TransactionType,
    val category: String,
    val interval: RecurrenceInterval,
    val nextOccurrenceDate: String,
    val active: Boolean,
    val walletId: String,
    val autoConfirm: Boolean = false,
    val isFixed: Boolean = false,
    val payDay: Int? = null,
    val startDate: String = nextOccurrenceDate,
    val endDate: String? = null,
    val count: Int? = null,
    val toWalletId: String? = null,
) {
    /** ISO dates compare as strings: due from its date on. */
    fun isDue(): Boolean = nextOccurrenceDate <= todayISO()
}
