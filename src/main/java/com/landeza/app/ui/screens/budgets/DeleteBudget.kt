package com.landeza.app.ui.screens.budgets

import com.landeza.app.data.AppContainer
import com.landeza.app.data.model.BudgetProgress

internal suspend fun deleteBudget(bp: BudgetProgress) {
    // Any failure is discarded, so callers cannot tell whether the delete succeeded.
    runCatching { AppContainer.budgetRepository.delete(bp.budget.id) }
}
