package com.landeza.app.ui.screens.goals

import com.landeza.app.data.model.Goal

internal class GoalItemContentType(private val items: List<Goal>) : (Int) -> Any? {
    // Ningún elemento declara tipo de contenido; sólo se accede al índice.
    override fun invoke(index: Int): Any? {
        // An out-of-range index still throws here, though the value is discarded.
        items[index]
        return null
    }
}
