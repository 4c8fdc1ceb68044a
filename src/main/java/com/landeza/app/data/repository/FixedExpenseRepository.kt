package com.landeza.app.data.repository

import com.landeza.app.data.AppContainer
import com.landeza.app.data.remote.ApiClient
import com.landeza.app.data.remote.ApiService
import com.landeza.app.data.remote.ConfirmRecurringOccurrenceRequest
import com.landeza.app.data.remote.FixedSummaryDto
import com.landeza.app.data.remote.UpdateRecurringSeriesRequest
import com.landeza.app.data.todayISO
import java.time.LocalDate
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/**
 * Fixed expenses: monthly recurring series created with `isFixed=true`, plus
 * the fixed summary the backend computes for today.
 */
class FixedExpenseRepository(
    private val categoryRepository: CategoryRepository,
    private val api: ApiService = ApiClient.api
) {
    private val _summary = MutableStateFlow<FixedSummaryDto?>(null)
    val summary: StateFlow<FixedSummaryDto?> = _summary.asStateFlow()

    suspend fun refresh() {
        // A failed request throws before the assignment, so the old summary stays.
        _summary.value = api.getFixedSummary(todayISO())
    }

    internal fun clear() { _summary.value = null }

    /** Crear (alta): first occurrence = payDay's first date ≥ today. */
    suspend fun create(d: Draft) {
        // A category that can't be resolved makes this a no-op, so nothing is sent and nothing is
        // refreshed.
        val wire = wireCategory(d.category) ?: return
        api.createRecurringSeries(
            buildJsonObject {
                put("name", JsonPrimitive(d.name))
                put("type", JsonPrimitive("EXPENSE"))
                put("amount", JsonPrimitive(d.amount))
                put("accountId", JsonPrimitive(d.walletId))
                put("categoryId", JsonPrimitive(wire.first))
                // Null for a top-level category, because JsonPrimitive of a null string yields
                // JsonNull.
                put("subcategoryId", JsonPrimitive(wire.second))
                put("interval", JsonPrimitive("MONTHLY"))
                put("startDate", JsonPrimitive(firstDate(d.payDay, LocalDate.now()).toString()))
                put("autoConfirm", JsonPrimitive(d.autoConfirm))
                put("isFixed", JsonPrimitive(true))
                put("payDay", JsonPrimitive(d.payDay))
            }
        )
        afterWrite()
    }

    /** Editar: next occurrence moves to payDay within the month of [nextDate] (today when unparsable). */
    suspend fun update(id: String, d: Draft, nextDate: String) {
        val wire = wireCategory(d.category) ?: return
        val base = runCatching { LocalDate.parse(nextDate) }.getOrElse { LocalDate.now() }
        // Stays in the month of base even when the day falls before base: base on the 20th with
        // payDay 5 gives the 5th of that same month.
        val next = base.withDayOfMonth(minOf(d.payDay, base.lengthOfMonth()))
        api.editRecurringSeries(
            id,
            buildJsonObject {
                put("name", JsonPrimitive(d.name))
                put("amount", JsonPrimitive(d.amount))
                put("accountId", JsonPrimitive(d.walletId))
                put("categoryId", JsonPrimitive(wire.first))
                put("subcategoryId", JsonPrimitive(wire.second))
                put("autoConfirm", JsonPrimitive(d.autoConfirm))
                put("payDay", JsonPrimitive(d.payDay))
                put("nextOccurrenceDate", JsonPrimitive(next.toString()))
            }
        )
        afterWrite()
    }

    /** Registrar pago: confirm the occurrence, dated by the user's calendar today. */
    suspend fun pay(id: String) {
        api.confirmRecurringOccurrence(
            id,
            ConfirmRecurringOccurrenceRequest(date = todayISO())
        )
        afterWrite()
    }

    suspend fun skip(id: String) {
        api.skipRecurringOccurrence(id)
        afterWrite()
    }

    suspend fun setActive(id: String, active: Boolean) {
        api.updateRecurringSeries(id, UpdateRecurringSeriesRequest(active = active))
        afterWrite()
    }

    suspend fun delete(id: String) {
        api.deleteRecurringSeries(id)
        afterWrite()
    }

    /** Resolves a local category id to the backend (categoryId, subcategoryId) pair. */
    private fun wireCategory(id: String): Pair<String, String?>? {
        val node = categoryRepository.node(id) ?: return null
        return if (node.parentId != null) {
            // subcategory: the parent's backend id is the category
            val parentBackend = categoryRepository.backendIdFor(node.parentId) ?: return null
            // The subcategory's own backend id may be null and is then sent as a JSON null
            // subcategoryId.
            parentBackend to node.backendId
        } else {
            (node.backendId ?: return null) to null
        }
    }

    /**
     * Runs only after the write call has returned, so a failed write throws to the caller without
     * refreshing anything.
     */
    private suspend fun afterWrite() {
        // Refresh every dependent repository; individual failures are ignored.
        runCatching { refresh() }
        runCatching { AppContainer.recurringSeriesRepository.refresh() }
        runCatching { AppContainer.walletRepository.refresh() }
        runCatching { AppContainer.transactionRepository.refresh() }
        runCatching { AppContainer.budgetRepository.refresh() }
        runCatching { AppContainer.alertRepository.refresh() }
    }

    data class Draft(
        val name: String,
        val amount: Double,
        val walletId: String,
        val category: String,
        val payDay: Int,
        val autoConfirm: Boolean
    )

    companion object {
        /** payDay's date in the current month, or next month when it already passed. */
        fun firstDate(payDay: Int, today: LocalDate): LocalDate {
            // Clamps payDay to the month's length, so payDay 31 in a 30-day month lands on the
            // 30th. A payDay below 1 makes withDayOfMonth throw DateTimeException.
            fun clamped(month: LocalDate) = month.withDayOfMonth(minOf(payDay, month.lengthOfMonth()))
            val thisMonth = clamped(today)
            // A pay day falling on today counts as not yet passed. With payDay 5 and today the
            // 10th, the result is the 5th of next month.
            return if (!thisMonth.isBefore(today)) thisMonth
            else clamped(today.plusMonths(1).withDayOfMonth(1))
        }
    }
}
