/*
 * Serializable totals (current, previous) plus the matching per-category breakdown list.
 */
package com.landeza.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class ReportChangesDto(
    val current: Double,
    val previous: Double,
    val categories: List<ReportChangeDto>
)
