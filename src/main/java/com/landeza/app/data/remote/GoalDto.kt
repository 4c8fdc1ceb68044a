/*
 * Goal wire types: GoalDto as the goal endpoints return it, with its optional contribution plan
 * and history, and GoalRequest as sent on create and update.
 */
package com.landeza.app.data.remote

import com.landeza.app.data.model.GoalPlanEnd
import com.landeza.app.data.model.RecurrenceInterval
import kotlinx.serialization.Serializable

/**
 * Every field but id, name and targetAmount has a default, so sparse payloads still decode.
 */
@Serializable
data class GoalDto(
    val id: String,
    val name: String,
    val icon: String = "other",
    val targetAmount: Double,
    val currentAmount: Double = 0.0,
    val targetDate: String? = null,
    val plan: GoalPlanDto? = null,
    val contributions: List<GoalContributionDto> = emptyList(),
    val createdAt: String = "",
)

/**
 * end defaults to GOAL, and count and until stay null unless the plan sets them.
 */
@Serializable
data class GoalPlanDto(
    val frequency: RecurrenceInterval,
    val amount: Double,
    val accountId: String,
    val autoConfirm: Boolean = false,
    val nextDate: String,
    val startDate: String,
    val end: GoalPlanEnd = GoalPlanEnd.GOAL,
    val count: Int? = null,
    val until: String? = null,
)

/** Body of create and update; on update the plan is replaced only when [planChanged]. */
@Serializable
data class GoalRequest(
    val name: String,
    val icon: String,
    val targetAmount: Double,
    val currentAmount: Double = 0.0,
    val targetDate: String? = null,
    val plan: GoalPlanDto? = null,
    val planChanged: Boolean = true,
)
