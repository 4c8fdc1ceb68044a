/*
 * Serializable reply pairing a series DTO with a transaction DTO; both are required, having no
 * defaults.
 */
package com.landeza.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class ConfirmRecurringOccurrenceResponse(
    val series: RecurringSeriesDto,
    val transaction: RecurringOccurrenceTransactionDto
)
