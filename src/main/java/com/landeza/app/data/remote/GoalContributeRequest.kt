/*
 * Serializable amount and account id, plus an optional date that decodes to null when absent.
 */
package com.landeza.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class GoalContributeRequest(
    val amount: Double,
    val accountId: String,
    val date: String? = null,
)
