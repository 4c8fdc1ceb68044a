package com.landeza.app.ui.screens.goals

import com.landeza.app.data.model.Goal

// Clave de cada elemento de la lista a partir de su índice y su objetivo.
internal class GoalItemKey(
    private val key: (Int, Goal) -> Any,
    private val items: List<Goal>,
) : (Int) -> Any {
    /**
     * The index must fall within items, or the lookup throws.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
