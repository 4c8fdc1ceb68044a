package com.landeza.app.data.remote

import com.landeza.app.data.model.RecurrenceInterval
import com.landeza.app.data.model.TransactionType
import kotlinx.serialization.Serializable

/** A recurring series; its create/edit bodies are JSON objects with these same keys. */
@Serializable
data class RecurringSeriesDto(
    val id: String,
    val name: String,
    val type: TransactionType,
    val amount: Double,
    val currency: String? = null,
    val accountId: String,
    val toAccountId: String? = null,
    val categoryId: String? = null,
    val subcategoryId: String? = null,
    val description: String = "",
    val interval: RecurrenceInterval,
    val startDate: String,
    val endDate: String? = null,
    val count: Int? = null,
    val nextOccurrenceDate: String,
    val autoConfirm: Boolean = false,
    val isFixed: Boolean = false,
    val payDay: Int? = null,
    val active: Boolean = true,
)

/** Partial update: only the non-null fields are sent. */
@Serializable
data class UpdateRecurringSeriesRequest(
    val name: String? = null,
    val amount: Double? = null,
    val accountId: String? = null,
    val interval: RecurrenceInterval? = null,
    val nextOccurrenceDate: String? = null,
    val endDate: String? = null,
    val count: Int? = null,
    val autoConfirm: Boolean? = null,
    val active: Boolean? = null,
)
