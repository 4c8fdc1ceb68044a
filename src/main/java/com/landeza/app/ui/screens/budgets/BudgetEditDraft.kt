package com.landeza.app.ui.screens.budgets

import com.landeza.app.data.AppContainer
import com.landeza.app.data.model.BudgetKind
import com.landeza.app.data.model.BudgetPeriod
import com.landeza.app.data.model.BudgetProgress
import com.landeza.app.data.repository.BudgetRepository
import com.landeza.app.ui.screens.addtransaction.AmountPad
import java.time.LocalDate

/** Editable state of BudgetSheet. */
data class BudgetEditDraft(
    val id: String? = null,
    val kind: BudgetKind = BudgetKind.CATEGORY,
    val name: String = "",
    val nameTouched: Boolean = false,
    val icon: String = "other",
    val iconAuto: Boolean = true,
    val category: String? = null,     // parent category id (local)
    val sub: String? = null,          // subcategory id (local) — null ⇒ the whole category
    val subTouched: Boolean = false,
    val limit: String = "",
    val period: BudgetPeriod = BudgetPeriod.MONTHLY,
    val start: String = LocalDate.now().toString(),
    val end: String = LocalDate.now().plusMonths(1).minusDays(1).toString(),
    val walletIds: List<String> = emptyList(),
    val categories: List<String> = emptyList(),   // a custom budget's member categories, kept on edit
    val error: String? = null,
) {
    val custom: Boolean get() = kind == BudgetKind.CUSTOM

    /** A positive limit, a name (custom) or a category, and for a custom period an ordered range. */
    val valid: Boolean
        get() = AmountPad.eval(limit) > 0.0 &&
            (if (custom) name.isNotBlank() else category != null) &&
            (period == BudgetPeriod.MONTHLY || (start.isNotBlank() && end.isNotBlank() && start <= end))

    /**
     * Call only when valid. A category plan whose name was never typed is saved without a name, so
     * it keeps being titled by its category.
     */
    fun toSave(): BudgetRepository.Draft {
        val scope = if (custom) null else sub ?: category
        return BudgetRepository.Draft(
            kind = kind,
            name = if (custom || nameTouched) name.trim().ifBlank { null } else null,
            icon = icon,
            category = scope.orEmpty(),
            categories = if (custom) categories else listOfNotNull(scope),
            limit = AmountPad.eval(limit),
            period = period,
            startDate = start.takeIf { period == BudgetPeriod.CUSTOM },
            endDate = end.takeIf { period == BudgetPeriod.CUSTOM },
            walletIds = if (custom) emptyList() else walletIds,
        )
    }

    companion object {
        fun from(progress: BudgetProgress): BudgetEditDraft {
            val b = progress.budget
            val custom = b.kind == BudgetKind.CUSTOM
            // A budget on a subcategory edits as its parent plus that sub.
            val parent = if (custom) null else AppContainer.categoryRepository.node(b.category)?.parentId
            val blank = BudgetEditDraft()
            return BudgetEditDraft(
                id = b.id,
                kind = b.kind,
                name = b.name ?: if (custom) "" else AppContainer.categoryRepository.name(b.category),
                nameTouched = b.name != null,
                icon = b.icon,
                iconAuto = false,
                category = if (custom) null else parent ?: b.category,
                sub = if (parent != null) b.category else null,
                subTouched = parent != null,
                limit = AmountPad.numStr(b.limit),
                period = b.period,
                start = b.startDate ?: blank.start,
                end = b.endDate ?: blank.end,
                walletIds = b.walletIds,
                categories = b.categories,
            )
        }
    }
}
