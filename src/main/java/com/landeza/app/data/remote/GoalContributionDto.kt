/*
 * Serializable pair of account id and amount; decoding needs both fields, since neither has a
 * default.
 */
package com.landeza.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class GoalContributionDto(
    val accountId: String, val amount: Double,
)
