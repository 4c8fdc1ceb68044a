package com.landeza.app.ui.screens.home

import androidx.compose.ui.graphics.Color
import com.landeza.app.ui.theme.LandezaExtraColors

/** How a budget is doing: on track, near its limit, or at/over it. */
enum class BudgetTone { POSITIVE, WARNING, NEGATIVE }

/** 90% or more is NEGATIVE, 65% or more WARNING (PlanesScreen's border and state-note thresholds). */
fun budgetTone(percentage: Int): BudgetTone = when {
    percentage >= 90 -> BudgetTone.NEGATIVE
    percentage >= 65 -> BudgetTone.WARNING
    else -> BudgetTone.POSITIVE
}

fun toneColor(tone: BudgetTone, colors: LandezaExtraColors): Color = when (tone) {
    BudgetTone.POSITIVE -> colors.positive
    BudgetTone.WARNING -> colors.warning
    BudgetTone.NEGATIVE -> colors.negative
}
