package com.landeza.app.data.remote

import kotlinx.serialization.Serializable

/**
 * An alert the backend derives from the user's data. kind is one of SERIES_DUE, SERIES_OVERDUE,
 * LOAN_LENT, LOAN_BORROWED, BUDGET, GOAL, PLANNED, PLAN_DUE, PLAN_AUTO; the other fields fill its
 * text (name of the series/loan/budget/goal, amount, currency, date, percentage).
 */
@Serializable
data class AlertDto(
    val id: String,
    val kind: String,
    val refId: String? = null,
    val name: String = "",
    val amount: Double? = null,
    val currency: String? = null,
    val date: String? = null,
    val percentage: Int? = null,
)
