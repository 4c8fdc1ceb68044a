/*
 * Serializable confirmation body whose date and amount are both optional, defaulting to null.
 */
package com.landeza.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class ConfirmRecurringOccurrenceRequest(
    val date: String? = null,
    val amount: Double? = null
)
