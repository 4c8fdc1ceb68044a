package com.landeza.app.data.remote

import kotlinx.serialization.Serializable

/** Totaux agrégés du rapport. */
@Serializable
data class ReportTotalsDto(
    val income: Double,
    val expenses: Double,
    val savings: Double,
    val savingsRate: Int
)
