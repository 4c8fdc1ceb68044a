/*
 * Request body for deleting a goal, with optional return targets.
 */
package com.landeza.app.data.remote

import kotlinx.serialization.Serializable

/**
 * Both fields default to null, so callers may set either, both or neither.
 */
@Serializable
data class DeleteGoalRequest(
    val returnToAccountId: String? = null,
    val returnToOrigin: Boolean? = null,
)
