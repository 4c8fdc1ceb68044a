package com.landeza.app.ui.screens.budgets

import com.landeza.app.data.AppContainer
import com.landeza.app.data.model.BudgetProgress
import com.landeza.app.ui.Snack

internal suspend fun deleteBudget(bp: BudgetProgress) {
    // A failed delete shows the error snack; the budget stays in the list.
    runCatching { AppContainer.budgetRepository.delete(bp.budget.id) }.onFailure(Snack::showError)
}
