package com.landeza.app.data.remote

import com.landeza.app.data.model.BudgetKind
import com.landeza.app.data.model.BudgetPeriod
import kotlinx.serialization.Serializable

/**
 * A budget with what was spent in its current period. categoryId/subcategoryId name a CATEGORY
 * budget; categoryIds (backend ids) the members of a CUSTOM one. Empty accountIds means all.
 */
@Serializable
data class BudgetDto(
    val id: String,
    val name: String? = null,
    val kind: BudgetKind = BudgetKind.CATEGORY,
    val icon: String? = null,
    val categoryId: String? = null,
    val subcategoryId: String? = null,
    val categoryIds: List<String> = emptyList(),
    val limit: Double,
    val period: BudgetPeriod = BudgetPeriod.MONTHLY,
    val startDate: String? = null,
    val endDate: String? = null,
    val accountIds: List<String> = emptyList(),
    val spent: Double = 0.0,
    val percentage: Int = 0,
)

/** Body of create and update; a budget already set for that category answers 409. */
@Serializable
data class BudgetRequest(
    val name: String? = null,
    val kind: BudgetKind,
    val icon: String? = null,
    val categoryId: String? = null,
    val subcategoryId: String? = null,
    val categoryIds: List<String> = emptyList(),
    val limit: Double,
    val period: BudgetPeriod,
    val startDate: String? = null,
    val endDate: String? = null,
    val accountIds: List<String> = emptyList(),
)
