package com.landeza.app.ui.screens.budgets

import androidx.compose.runtime.MutableState
import com.landeza.app.data.AppContainer
import com.landeza.app.data.repository.BudgetRepository
import com.landeza.app.ui.StringKey
import com.landeza.app.ui.tr
import retrofit2.HttpException

internal suspend fun saveBudgetDraft(
    d: BudgetEditDraft,
    save: BudgetRepository.Draft,
    t: (StringKey) -> String,
    draft: MutableState<BudgetEditDraft?>,
) {
    try {
        // A null id means this budget has never been saved, so it is created; otherwise it is
        // updated by id.
        if (d.id == null) AppContainer.budgetRepository.create(save)
        else AppContainer.budgetRepository.update(d.id, save)
        // The draft is cleared only after the call succeeds, so a failure keeps the editor open
        // with the entered values.
        draft.value = null
    } catch (e: HttpException) {
        // A 409 gets its own message; any other HTTP code falls back to the generic save error.
        draft.value = d.copy(
            error = if (e.code() == 409) tr(StringKey.BUD_TAKEN)
            else t(StringKey.COMMON_SAVE_ERROR),
        )
    } catch (_: Exception) {
        draft.value = d.copy(error = t(StringKey.COMMON_SAVE_ERROR))
    }
}
