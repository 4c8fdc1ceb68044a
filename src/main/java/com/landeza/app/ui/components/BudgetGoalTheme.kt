package com.landeza.app.ui.components

import androidx.compose.ui.graphics.vector.ImageVector

/** A budget goal theme: an icon and a color, referenced by its id. */
data class BudgetGoalTheme(
    val id: BudgetGoalThemeId,
    val icon: ImageVector,
    val color: Long,
)
