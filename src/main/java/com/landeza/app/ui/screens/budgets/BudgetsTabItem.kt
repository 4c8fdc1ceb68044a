/*
 * Renders one budget row of a lazy list: it takes items[i], wraps its BudgetCard in the item and
 * rise modifiers, and a tap stores an edit draft of that budget in the shared draft state.
 */
package com.landeza.app.ui.screens.budgets

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.landeza.app.data.model.BudgetProgress
import com.landeza.app.ui.theme.landezaItem
import com.landeza.app.ui.theme.landezaRise
import com.landeza.app.ui.tour.tourTarget

@Composable
internal fun BudgetsTabItem(
    scope: LazyItemScope,
    i: Int,
    items: List<BudgetProgress>,
    draft: MutableState<BudgetEditDraft?>,
) {
    val bp = items[i]
    Box(
        scope.landezaItem().landezaRise(i + 1)
            .then(if (i == 0) Modifier.tourTarget("planes.card", 20.dp) else Modifier),
        contentAlignment = Alignment.TopStart,
    ) {
        BudgetCard(bp) { draft.value = BudgetEditDraft.from(bp) }
    }
}
