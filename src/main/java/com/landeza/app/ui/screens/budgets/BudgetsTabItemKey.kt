/*
 * Adapts a two-argument key function into an index-only lookup by passing the index together with
 * items[i].
 */
package com.landeza.app.ui.screens.budgets

import com.landeza.app.data.model.BudgetProgress

internal class BudgetsTabItemKey(
    private val key: (Int, BudgetProgress) -> Any,
    private val items: List<BudgetProgress>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(i, items[i])
}
