package com.landeza.app.data.model

/** A savings goal; [contributions] maps wallet id to the amount it gave. [icon] is a plan-icon key. */
data class Goal(
    val id: String,
    val name: String,
    val icon: String,
    val targetAmount: Double,
    val currentAmount: Double,
    val targetDate: String? = null,
    val plan: GoalPlan? = null,
    val contributions: Map<String, Double> = emptyMap(),
    val createdAt: String = "",
) {
    /** Truncated progress; it may pass 100. */
    val percentage: Int get() = if (targetAmount > 0) (currentAmount * 100 / targetAmount).toInt() else 0
    val remaining: Double get() = targetAmount - currentAmount
}
