/*
 * Bundles income, expenses and savings figures with an integer savings rate.
 */
package com.landeza.app.data.model

data class ReportTotals(
    val income: Double,
    val expenses: Double,
    val savings: Double,
    val savingsRate: Int
)
