package com.landeza.app.data.model

/** A plan stops when the goal is reached, after [GoalPlan.count] payments or on [GoalPlan.until]. */
enum class GoalPlanEnd { GOAL, COUNT, DATE }
