/*
 * Kotlinx-serializable record holding one month's income, expenses and net amounts.
 */
package com.landeza.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class MonthSummaryDto(
    val month: String,
    val income: Double,
    val expenses: Double,
    val net: Double,
)
