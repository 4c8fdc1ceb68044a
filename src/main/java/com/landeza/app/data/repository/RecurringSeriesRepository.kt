/*
 * Manages the user's recurring series as a StateFlow. Each action calls the API and then reloads
 * the full list. Create and update share one JSON body builder and differ only in the key under
 * which the input's date is sent. Categories go out through CategoryRepository.wire and come back
 * through idForBackendId. Confirming an occurrence also reloads transactions and wallets through
 * AppContainer, because the server records a movement.
 */
package com.landeza.app.data.repository

import com.landeza.app.data.AppContainer
import com.landeza.app.data.Taxonomy
import com.landeza.app.data.model.NewTransactionInput
import com.landeza.app.data.model.RecurrenceInterval
import com.landeza.app.data.model.RecurringSeries
import com.landeza.app.data.model.TransactionType
import com.landeza.app.data.remote.ApiClient
import com.landeza.app.data.remote.ApiService
import com.landeza.app.data.remote.ConfirmRecurringOccurrenceRequest
import com.landeza.app.data.remote.RecurringSeriesDto
import com.landeza.app.data.remote.UpdateRecurringSeriesRequest
import com.landeza.app.data.todayISO
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/** The user's recurring series (fixed expenses included, see [FixedExpenseRepository]). */
class RecurringSeriesRepository(
    private val categories: CategoryRepository,
    private val api: ApiService = ApiClient.api,
) {
    private val _series = MutableStateFlow<List<RecurringSeries>>(emptyList())
    val series: StateFlow<List<RecurringSeries>> = _series.asStateFlow()

    /** Records today's occurrence as a transaction and moves the series to its next date. */
    suspend fun confirmOccurrence(id: String) {
        // The occurrence is always dated today, whatever the series' next date was.
        api.confirmRecurringOccurrence(id, ConfirmRecurringOccurrenceRequest(date = todayISO()))
        // This refresh is not wrapped, so a failure here propagates and the two reloads below are
        // skipped.
        refresh()
        // The confirmation has already succeeded on the server, so failures while reloading
        // transactions or wallets are swallowed rather than reported to the caller.
        runCatching { AppContainer.transactionRepository.refresh() }
        runCatching { AppContainer.walletRepository.refresh() }
    }

    suspend fun skipOccurrence(id: String) {
        api.skipRecurringOccurrence(id)
        refresh()
    }

    suspend fun setActive(id: String, active: Boolean) {
        api.updateRecurringSeries(id, UpdateRecurringSeriesRequest(active = active))
        refresh()
    }

    /** A series repeating [input] every [interval] from its date, until [endDate] or for [count] times. */
    suspend fun create(input: NewTransactionInput, interval: RecurrenceInterval, endDate: String?, count: Int?) {
        // A new series receives the input's date under "startDate".
        api.createRecurringSeries(body(input, interval, endDate, count, "startDate"))
        refresh()
    }

    /** Replaces the series' fields; the input's date becomes its next occurrence. */
    suspend fun update(id: String, input: NewTransactionInput, interval: RecurrenceInterval, endDate: String?, count: Int?) {
        // An edit sends the same fields, but the date goes under "nextOccurrenceDate".
        api.editRecurringSeries(id, body(input, interval, endDate, count, "nextOccurrenceDate"))
        refresh()
    }

    suspend fun delete(id: String) {
        api.deleteRecurringSeries(id)
        refresh()
    }

    suspend fun refresh() {
        _series.value = api.getRecurringSeries().map { it.toSeries() }
    }

    internal fun clear() { _series.value = emptyList() }

    private fun body(input: NewTransactionInput, interval: RecurrenceInterval, endDate: String?, count: Int?, dateKey: String): JsonObject {
        // The category is split into its parent and subcategory wire ids.
        val (cat, sub) = categories.wire(input.category)
        // JsonPrimitive of a null value produces an explicit JSON null. Nullable fields such as
        // toAccountId, categoryId, subcategoryId, endDate and count are therefore always present,
        // while currency is left out entirely when it is null.
        return buildJsonObject {
            // A series needs a name: without a note it takes its category's, as the movement rows show.
            put("name", JsonPrimitive(input.description.ifBlank { categories.label(input.category ?: if (input.type == TransactionType.TRANSFER) Taxonomy.transfer.id else "") }))
            put("description", JsonPrimitive(input.description))
            put("type", JsonPrimitive(input.type.name))
            put("amount", JsonPrimitive(input.amount))
            input.currency?.let { put("currency", JsonPrimitive(it)) }
            put("accountId", JsonPrimitive(input.walletId))
            put("toAccountId", JsonPrimitive(input.toWalletId))
            put("categoryId", JsonPrimitive(cat))
            put("subcategoryId", JsonPrimitive(sub))
            put("interval", JsonPrimitive(interval.name))
            put(dateKey, JsonPrimitive(input.date))
            put("endDate", JsonPrimitive(endDate))
            put("count", JsonPrimitive(count))
        }
    }

    /**
     * The subcategory id wins over the category id when both are present; an id that does not
     * resolve leaves category empty.
     */
    private fun RecurringSeriesDto.toSeries() = RecurringSeries(
        id = id, name = name, amount = amount, type = type,
        category = categories.idForBackendId(subcategoryId ?: categoryId) ?: "",
        interval = interval, nextOccurrenceDate = nextOccurrenceDate, active = active, walletId = accountId,
        autoConfirm = autoConfirm, isFixed = isFixed, payDay = payDay, startDate = startDate, endDate = endDate,
        count = count, toWalletId = toAccountId,
    )
}
