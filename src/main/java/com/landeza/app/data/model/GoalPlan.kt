package com.landeza.app.data.model

/** A recurring contribution to a goal, paid from [walletId] every [frequency]. */
data class GoalPlan(
    val frequency: RecurrenceInterval,
    val amount: Double,
    val walletId: String,
    val autoConfirm: Boolean,
    val nextDate: String,
    val startDate: String,
    val end: GoalPlanEnd,
    val count: Int? = null,
    val until: String? = null,
)
