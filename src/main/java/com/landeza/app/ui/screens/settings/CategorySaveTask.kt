/*
 * Saves the category dialog's draft through the repository: it creates a category when no node is
 * being edited and updates the edited node otherwise. Both outcomes are reported through the
 * shared draft state. Success clears it to null, and any thrown exception puts the same draft back
 * with a localized error message, so the dialog keeps the values that were entered.
 */
package com.landeza.app.ui.screens.settings

import androidx.compose.runtime.MutableState

import com.landeza.app.data.model.CategoryNode
import com.landeza.app.data.repository.CategoryRepository
import com.landeza.app.ui.StringKey
import com.landeza.app.ui.tr

// ---------------------------------------------------------------------------
// Save (create/update).
// ---------------------------------------------------------------------------

internal class CategorySaveTask(
    private val editing: CategoryNode?,
    private val repo: CategoryRepository,
    private val name: String,
    private val cur: CatDraft,
    private val incomeState: MutableState<Boolean>,
    private val draftState: MutableState<CatDraft?>,
) {
    suspend fun run() {
        val result = runCatching {
            if (editing == null) {
                // A new category takes its income flag from incomeState as read at save time, not
                // from the draft.
                repo.create(incomeState.value, cur.parentId, name, cur.vis)
            } else {
                // An unchanged display name keeps the stored name.
                val rename = if (name == repo.displayName(editing)) editing.name else name
                // Visibility (shape) applies to parents only — a sub follows
                // its parent. Hide applies to a seeded top-level only.
                val vis = if (editing.parentId == null) cur.vis else null
                // Example: a seeded top-level node with hidden = true passes false here, while a
                // custom node or any sub passes null.
                val showInPriority = if (!editing.custom && editing.parentId == null) !cur.hidden else null
                repo.update(editing.id, rename, vis, showInPriority)
            }
        }
        if (result.isSuccess) {
            draftState.value = null
        }
        if (result.isFailure) {
            draftState.value = cur.copy(err = tr(StringKey.LOAN_ERR_SAVE))
        }
    }
}
