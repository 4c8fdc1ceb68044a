package com.landeza.app.data.model

/** [percentage] is spent/limit×100 truncated, and may pass 100. */
data class BudgetProgress(val budget: Budget, val spent: Double, val percentage: Int)
