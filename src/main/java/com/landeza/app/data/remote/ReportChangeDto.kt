/*
 * Serializable record pairing one category's current value with its previous value.
 */
package com.landeza.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class ReportChangeDto(
    val categoryId: String,
    val current: Double,
    val previous: Double
)
