package com.landeza.app.ui.screens.fixed

import androidx.compose.runtime.MutableState
import com.landeza.app.data.remote.FixedItemDto

/** Abre el editor precargado con una gestionada existente. */
internal class DraftFromItem(
    private val item: FixedItemDto,
    private val draftState: MutableState<FixedDraft?>,
) : () -> Unit {
    override fun invoke() {
        // A non-null draft opens the editor, prefilled from this item.
        draftState.value = FixedDraft.from(item)
    }
}
