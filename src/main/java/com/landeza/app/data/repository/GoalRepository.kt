/*
 * Keeps the user's savings goals in memory as a StateFlow loaded from the API. Each mutating call
 * sends its request first and then reloads the whole list, so the flow reflects the server only
 * after a call succeeds. If the request throws, refresh is never reached and the previous list
 * stays. Two private mappers convert between wire and model: toGoal folds each goal's
 * contributions into per-account totals, and toDto writes a plan back in the same field order.
 */
package com.landeza.app.data.repository

import com.landeza.app.data.model.Goal
import com.landeza.app.data.model.GoalPlan
import com.landeza.app.data.remote.ApiClient
import com.landeza.app.data.remote.ApiService
import com.landeza.app.data.remote.DeleteGoalRequest
import com.landeza.app.data.remote.GoalContributeRequest
import com.landeza.app.data.remote.GoalDto
import com.landeza.app.data.remote.GoalPlanDto
import com.landeza.app.data.remote.GoalRequest
import com.landeza.app.data.remote.asGoalExceeds
import com.landeza.app.data.todayISO
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import retrofit2.HttpException

/** The user's savings goals. */
class GoalRepository(private val api: ApiService = ApiClient.api) {
    /**
     * Replaced wholesale by refresh and emptied by clear; it stays empty until the first refresh.
     */
    private val _goals = MutableStateFlow<List<Goal>>(emptyList())
    val goals: StateFlow<List<Goal>> = _goals.asStateFlow()

    /** Throws [com.landeza.app.data.remote.GoalExceedsRemaining] when [amount] passes what the goal lacks. */
    suspend fun contribute(goalId: String, amount: Double, walletId: String) {
        // The contribution is dated with todayISO(), not with any date the caller chooses.
        try {
            api.contributeGoal(goalId, GoalContributeRequest(amount, walletId, todayISO()))
        } catch (e: HttpException) {
            // Every HttpException is passed through asGoalExceeds and rethrown, so refresh below
            // runs only when the contribution was accepted.
            throw e.asGoalExceeds()
        }
        refresh()
    }

    /** The saved money goes back to [returnToAccountId], or to the wallets it came from with [returnToOrigin]. */
    suspend fun delete(id: String, returnToAccountId: String? = null, returnToOrigin: Boolean = false) {
        // takeIf turns false into null, so the origin flag is sent only when it is true.
        api.deleteGoal(id, DeleteGoalRequest(returnToAccountId, returnToOrigin.takeIf { it }))
        refresh()
    }

    suspend fun create(name: String, icon: String, target: Double, current: Double, date: String, plan: GoalPlan?) {
        // A blank date is sent as null, not as an empty string.
        api.createGoal(GoalRequest(name, icon, target, current, date.ifBlank { null }, plan?.toDto()))
        refresh()
    }

    /** The stored plan is replaced only when [planChanged]. */
    suspend fun update(id: String, name: String, icon: String, target: Double, current: Double, date: String,
                       plan: GoalPlan?, planChanged: Boolean) {
        api.updateGoal(id, GoalRequest(name, icon, target, current, date.ifBlank { null }, plan?.toDto(), planChanged))
        refresh()
    }

    suspend fun refresh() {
        _goals.value = api.getGoals().map { it.toGoal() }
    }

    internal fun clear() { _goals.value = emptyList() }

    /**
     * Contributions are grouped by accountId and summed, so repeated accounts merge. For example,
     * 50 and 30 from account A plus 20 from B give {A=80, B=20}.
     */
    private fun GoalDto.toGoal() = Goal(
        id = id, name = name, icon = icon, targetAmount = targetAmount, currentAmount = currentAmount,
        targetDate = targetDate,
        plan = plan?.let { GoalPlan(it.frequency, it.amount, it.accountId, it.autoConfirm, it.nextDate, it.startDate, it.end, it.count, it.until) },
        contributions = contributions.groupBy { it.accountId }.mapValues { (_, list) -> list.sumOf { it.amount } },
        createdAt = createdAt,
    )

    /**
     * The arguments are positional and follow the order used when toGoal builds a GoalPlan, so the
     * model's walletId goes into the slot that toGoal reads as the DTO's accountId.
     */
    private fun GoalPlan.toDto() = GoalPlanDto(frequency, amount, walletId, autoConfirm, nextDate, startDate, end, count, until)
}
