package com.landeza.app.ui.screens.budgets

import androidx.compose.runtime.MutableState
import com.landeza.app.data.AppContainer
import com.landeza.app.data.repository.BudgetRepository
import com.landeza.app.data.repository.BudgetTakenException
import com.landeza.app.ui.StringKey
import com.landeza.app.ui.tr

internal suspend fun saveBudgetDraft(
    d: BudgetEditDraft,
    save: BudgetRepository.Draft,
    t: (StringKey) -> String,
    draft: MutableState<BudgetEditDraft?>,
) {
    try {
        // A null id means this budget has never been saved, so it is created; otherwise it is
        // updated by id.
        AppContainer.budgetRepository.save(d.id, save)
        // The draft is cleared only after the call succeeds, so a failure keeps the editor open
        // with the entered values.
        draft.value = null
    } catch (_: BudgetTakenException) {
        // A 409 (the budget already exists) gets its own message; any other failure falls back to
        // the generic save error.
        draft.value = d.copy(error = tr(StringKey.BUD_TAKEN))
    } catch (_: Exception) {
        draft.value = d.copy(error = t(StringKey.COMMON_SAVE_ERROR))
    }
}
