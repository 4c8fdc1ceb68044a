/*
 * Groups overall current and previous amounts with their per-category changes.
 */
package com.landeza.app.data.model

data class ReportChanges(
    val current: Double,
    val previous: Double,
    val categories: List<ReportChange>
)
