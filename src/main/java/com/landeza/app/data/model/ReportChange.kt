/*
 * Pairs one category's current and previous amounts and derives their change.
 */
package com.landeza.app.data.model

data class ReportChange(
    val category: String,
    val current: Double,
    val previous: Double
) {
    /**
     * Recomputed on each read; current 120 and previous 100 give 20.
     */
    val delta: Double get() = current - previous
}
