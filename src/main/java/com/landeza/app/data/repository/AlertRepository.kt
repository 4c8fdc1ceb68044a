/*
 * Keeps one list of alerts that is rebuilt from the current values of the series, transaction,
 * budget and goal repositories. A rebuild runs on any change to those flows or to the language,
 * and also when refresh is called. build reads each repository's value directly and compares ISO
 * date strings. Signing out empties the list.
 */
package com.landeza.app.data.repository

import com.landeza.app.data.AppContainer
import com.landeza.app.data.fmtDate
import com.landeza.app.data.formatMoney
import com.landeza.app.data.model.Alert
import com.landeza.app.data.model.LoanKind
import com.landeza.app.data.model.NotificationTone
import com.landeza.app.data.model.TransactionStatus
import com.landeza.app.data.todayISO
import com.landeza.app.ui.AlertTarget
import com.landeza.app.ui.AppLanguageState
import com.landeza.app.ui.StringKey
import com.landeza.app.ui.tr
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/**
 * Alerts computed from the user's data, recomputed whenever series, transactions, budgets, goals
 * or the language change:
 * - an active, manually confirmed series due today or overdue → PROGRAMADOS;
 * - an open loan whose due date has come → PLANES_LOANS_LENT / PLANES_LOANS_BORROWED;
 * - a budget at 80% of its limit or more → PLANES_BUDGETS;
 * - a goal still short whose target date is within 7 days, or a manual plan contribution that is
 *   due → PLANES_GOALS;
 * - a planned transaction whose date has come → MOVIMIENTOS.
 * Ids name the occurrence (e.g. "series:<id>:<date>"), so a new occurrence is a new alert.
 */
class AlertRepository(
    private val seriesRepo: RecurringSeriesRepository,
    private val transactionRepo: TransactionRepository,
    private val budgetRepo: BudgetRepository,
    private val goalRepo: GoalRepository,
    scope: CoroutineScope,
) {
    /**
     * Written both by the combine collector and by refresh, so the latest rebuild wins.
     */
    private val _alerts = MutableStateFlow<List<Alert>>(emptyList())
    val alerts: StateFlow<List<Alert>> = _alerts.asStateFlow()

    init {
        // The five values are ignored and combine only serves as a trigger. Because StateFlows
        // always hold a value, a first build runs as soon as the collector starts.
        combine(seriesRepo.series, transactionRepo.transactions, budgetRepo.budgetProgress, goalRepo.goals,
            AppLanguageState.current) { _, _, _, _, _ -> build() }
            .onEach { _alerts.value = it }
            .launchIn(scope)
    }

    /** Loads the user's data first when it is not loaded yet; signed out there are no alerts. */
    suspend fun refresh() {
        // Without a token the list is cleared at once, so a signed-out user sees no stale alerts.
        if (AppContainer.sessionStore.accessToken == null) { _alerts.value = emptyList(); return }
        // refreshUserData ends by calling refresh again, with the data loaded.
        if (!AppContainer.dataLoaded.value) AppContainer.refreshUserData() else _alerts.value = build()
    }

    private fun build(): List<Alert> {
        val today = todayISO()
        // soon is LocalDate's ISO text, and the date checks below compare such strings.
        val soon = LocalDate.now().plusDays(7).toString()
        val principal = AppContainer.currencyRepository.principal
        // Falls back to the principal currency when the wallet id is null or names no loaded
        // wallet.
        fun currencyOf(walletId: String?) =
            AppContainer.walletRepository.wallets.value.firstOrNull { it.id == walletId }?.currency ?: principal
        val out = ArrayList<Alert>()
        for (s in seriesRepo.series.value) if (s.active && !s.autoConfirm && s.isDue()) {
            // Only a date strictly before today is overdue, so a series due today gets INFO.
            val overdue = s.nextOccurrenceDate < today
            out += Alert(
                "series:${s.id}:${s.nextOccurrenceDate}",
                tr(if (overdue) StringKey.ALERT_SERIES_OVERDUE_TITLE else StringKey.ALERT_SERIES_DUE_TITLE),
                tr(StringKey.ALERT_SERIES_BODY, s.name, formatMoney(kotlin.math.abs(s.amount), currencyOf(s.walletId))),
                AlertTarget.PROGRAMADOS, if (overdue) NotificationTone.WARNING else NotificationTone.INFO,
            )
        }
        val txs = transactionRepo.transactions.value
        for (t in txs) {
            val kind = t.loanKind
            val due = t.dueDate
            // Only root loans are checked: no parentLoanId, not settled, and a due date that has
            // arrived.
            if (kind != null && t.parentLoanId == null && !t.settled && due != null && due <= today) {
                val left = transactionRepo.outstandingFor(t)
                // A loan not marked settled but with nothing outstanding raises no alert.
                if (left <= 0) continue
                val lent = kind == LoanKind.LENT
                out += Alert(
                    "loan:${t.id}:$due",
                    tr(if (lent) StringKey.ALERT_LOAN_LENT_TITLE else StringKey.ALERT_LOAN_BORROWED_TITLE),
                    tr(StringKey.ALERT_LOAN_BODY, t.counterpartyName ?: t.description, formatMoney(left, t.currency)),
                    if (lent) AlertTarget.PLANES_LOANS_LENT else AlertTarget.PLANES_LOANS_BORROWED,
                    if (due < today) NotificationTone.WARNING else NotificationTone.INFO,
                )
            }
            // An empty date is skipped because an empty string compares below every date and would
            // always count as due.
            if (t.status == TransactionStatus.PLANNED && t.date.isNotEmpty() && t.date <= today) out += Alert(
                "planned:${t.id}:${t.date}",
                tr(StringKey.ALERT_PLANNED_TITLE),
                tr(StringKey.ALERT_PLANNED_BODY, t.description.ifBlank { AppContainer.categoryRepository.name(t.category) },
                    formatMoney(kotlin.math.abs(t.amount), t.currency)),
                AlertTarget.MOVIMIENTOS, NotificationTone.INFO,
            )
        }
        // The percentage comes truncated from percentOf. For example, spent 799 of 1000 gives 79
        // and no alert, 800 gives 80 with INFO, and 1000 gives 100 with WARNING.
        for (bp in budgetRepo.budgetProgress.value) if (bp.percentage >= 80) {
            val b = bp.budget
            val over = bp.percentage >= 100
            // The id carries the period start, or the current year-month when there is none, plus
            // the bucket reached. Crossing 100 or entering a new month therefore makes a new
            // alert.
            out += Alert(
                "budget:${b.id}:${b.startDate ?: today.take(7)}:${if (over) 100 else 80}",
                tr(StringKey.ALERT_BUDGET_TITLE),
                tr(StringKey.ALERT_BUDGET_BODY, b.name ?: AppContainer.categoryRepository.label(b.category), bp.percentage),
                AlertTarget.PLANES_BUDGETS, if (over) NotificationTone.WARNING else NotificationTone.INFO,
            )
        }
        for (g in goalRepo.goals.value) {
            val target = g.targetDate
            // The target has to fall within today to seven days ahead, inclusive, so past targets
            // raise nothing.
            if (g.remaining > 0 && target != null && target >= today && target <= soon) out += Alert(
                "goal:${g.id}:$target",
                tr(StringKey.ALERT_GOAL_TITLE),
                tr(StringKey.ALERT_GOAL_BODY, g.name, formatMoney(g.remaining, principal)),
                AlertTarget.PLANES_GOALS, NotificationTone.INFO,
            )
            // Goals without a plan have no contribution to remind of.
            val plan = g.plan ?: continue
            // Only manual plans alert. The body appends "today" or the formatted due date.
            if (!plan.autoConfirm && g.remaining > 0 && plan.nextDate <= today) out += Alert(
                "plan:${g.id}:${plan.nextDate}",
                tr(StringKey.ALERT_PLAN_DUE_TITLE),
                tr(StringKey.ALERT_PLAN_DUE_BODY, formatMoney(plan.amount, principal), g.name) + " " +
                    (if (plan.nextDate == today) tr(StringKey.ALERT_PLAN_DUE_TODAY) else tr(StringKey.ALERT_PLAN_DUE_ON, fmtDate(plan.nextDate))),
                AlertTarget.PLANES_GOALS, if (plan.nextDate < today) NotificationTone.WARNING else NotificationTone.INFO,
            )
        }
        // Alerts come in build order: series, then loans and planned entries interleaved per
        // transaction, then budgets, then goals.
        return out
    }
}
