package com.landeza.app.data.model

/**
 * [category] is a local category id; a CUSTOM budget lists its [categories] and an [icon] key.
 * Empty [walletIds] means every wallet.
 */
data class Budget(
    val id: String,
    val name: String?,
    val category: String,
    val kind: BudgetKind,
    val period: BudgetPeriod,
    val startDate: String?,
    val endDate: String?,
    val limit: Double,
    val walletIds: List<String>,
    val assignedCount: Int,
    val icon: String,
    val categories: List<String>,
)
