/*
 * Every save or delete calls the API and then refresh, which refetches all budgets and replaces
 * budgetProgress as a whole. Category ids are translated through CategoryRepository in both
 * directions, local to backend when sending and backend to local when reading. clear empties the
 * list.
 */
package com.landeza.app.data.repository

import com.landeza.app.data.model.Budget
import com.landeza.app.data.model.BudgetKind
import com.landeza.app.data.model.BudgetPeriod
import com.landeza.app.data.model.BudgetProgress
import com.landeza.app.data.remote.ApiClient
import com.landeza.app.data.remote.ApiService
import com.landeza.app.data.remote.BudgetDto
import com.landeza.app.data.remote.BudgetRequest
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import retrofit2.HttpException

/** A budget already exists for that category (HTTP 409). */
class BudgetTakenException : Exception()

/** The user's budgets with what was spent in their current period. */
class BudgetRepository(
    private val categories: CategoryRepository,
    private val api: ApiService = ApiClient.api,
) {
    private val _budgetProgress = MutableStateFlow<List<BudgetProgress>>(emptyList())
    val budgetProgress: StateFlow<List<BudgetProgress>> = _budgetProgress.asStateFlow()

    /** Creates the budget when [id] is null, else updates it. Throws [BudgetTakenException] on a 409. */
    suspend fun save(id: String?, draft: Draft) {
        // A CATEGORY budget sends the wire pair, so a subcategory sends its parent as categoryId
        // and itself as subcategoryId. A CUSTOM budget sends neither.
        val (cat, sub) = if (draft.kind == BudgetKind.CATEGORY) categories.wire(draft.category) else null to null
        // A blank name becomes null, and CUSTOM members without a backend id are dropped.
        val body = BudgetRequest(
            name = draft.name?.trim()?.ifEmpty { null }, kind = draft.kind, icon = draft.icon,
            categoryId = cat, subcategoryId = sub,
            categoryIds = if (draft.kind == BudgetKind.CUSTOM) draft.categories.mapNotNull { categories.backendIdFor(it) } else emptyList(),
            limit = draft.limit, period = draft.period, startDate = draft.startDate, endDate = draft.endDate,
            accountIds = draft.walletIds,
        )
        try {
            if (id == null) api.createBudget(body) else api.updateBudget(id, body)
        } catch (e: HttpException) {
            // A 409 becomes BudgetTakenException and other HTTP errors are rethrown. Either way
            // refresh is not reached.
            throw if (e.code() == 409) BudgetTakenException() else e
        }
        refresh()
    }

    suspend fun delete(id: String) {
        api.deleteBudget(id)
        refresh()
    }

    suspend fun refresh() {
        // The list is replaced only after the fetch succeeds, so a failure keeps the old one.
        _budgetProgress.value = api.getBudgets().map { it.toProgress() }
    }

    internal fun clear() { _budgetProgress.value = emptyList() }

    private fun BudgetDto.toProgress(): BudgetProgress {
        // Members unknown locally are dropped, so assignedCount can be smaller than categoryIds.
        val members = categoryIds.mapNotNull { categories.idForBackendId(it) }
        // category takes the subcategory first, then the category, then the first CUSTOM member,
        // else an empty string.
        val budget = Budget(
            id = id, name = name, kind = kind, period = period, startDate = startDate, endDate = endDate,
            category = categories.idForBackendId(subcategoryId ?: categoryId) ?: members.firstOrNull().orEmpty(),
            limit = limit, walletIds = accountIds, assignedCount = members.size, icon = icon ?: "other",
            categories = members,
        )
        // The percentage is recomputed here from spent and limit, and the backend's own percentage
        // is not used. For example, spent 250 of a 200 limit gives 125.
        return BudgetProgress(budget, spent, percentOf(spent, limit))
    }

    /** The edited budget: one [category] for a CATEGORY budget, [categories] for a CUSTOM one. */
    data class Draft(
        val kind: BudgetKind,
        val name: String?,
        val icon: String,
        val category: String,
        val categories: List<String>,
        val limit: Double,
        val period: BudgetPeriod,
        val startDate: String?,
        val endDate: String?,
        val walletIds: List<String>,
    )

    /**
     * For example, spent 50 with a limit of 0 gives 0, and spent 1 of a limit of 3 gives 33.
     */
    companion object {
        /** spent/limit×100 truncated; it may pass 100, and is 0 without a limit. */
        fun percentOf(spent: Double, limit: Double): Int = if (limit > 0) (spent * 100 / limit).toInt() else 0
    }
}
