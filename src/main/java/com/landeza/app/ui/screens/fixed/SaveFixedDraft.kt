/*
 * Creates or updates a fixed item from the editor draft, then closes the editor and shows a snack;
 * any exception keeps the draft open with an error message.
 */
package com.landeza.app.ui.screens.fixed

import androidx.compose.runtime.MutableState
import com.landeza.app.data.repository.FixedExpenseRepository
import com.landeza.app.ui.Snack
import com.landeza.app.ui.StringKey
import com.landeza.app.ui.tr

/** Guarda el borrador como alta nueva o edición, según traiga identificador. */
suspend fun saveFixedDraft(
    draft: FixedDraft,
    repository: FixedExpenseRepository,
    save: FixedExpenseRepository.Draft,
    draftState: MutableState<FixedDraft?>,
) {
    try {
        val id = draft.id
        if (id == null) {
            repository.create(save)
        } else {
            repository.update(id, save, draft.nextDate)
            // setActive runs only when the user changed the active flag, and only after update has
            // returned.
            if (draft.active != draft.wasActive) repository.setActive(id, draft.active)
        }
        draftState.value = null
        Snack.show(tr(StringKey.FIX_SAVED_TOAST))
    } catch (e: Exception) {
        draftState.value = draft.copy(error = tr(StringKey.COMMON_SAVE_ERROR))
    }
}
