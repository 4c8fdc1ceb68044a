/*
 * Carries a month's fixed-item summary totals and item list, serialized with
 * kotlinx.serialization.
 */
package com.landeza.app.data.remote

import kotlinx.serialization.Serializable

/**
 * Only month is required; absent fields decode to zeros, COP or an empty list.
 */
@Serializable
data class FixedSummaryDto(
    val month: String,
    val currency: String = "COP",
    val income: Double = 0.0,
    val fixedTotal: Double = 0.0,
    val fixedPaid: Double = 0.0,
    val fixedPending: Double = 0.0,
    val free: Double = 0.0,
    val otherSpent: Double = 0.0,
    val remaining: Double = 0.0,
    val items: List<FixedItemDto> = emptyList(),
)
