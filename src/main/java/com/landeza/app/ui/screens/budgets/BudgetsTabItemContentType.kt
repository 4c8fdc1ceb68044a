/*
 * Returns a null content type for each index, though reading items[i] still throws on an
 * out-of-range index.
 */
package com.landeza.app.ui.screens.budgets

import com.landeza.app.data.model.BudgetProgress

internal class BudgetsTabItemContentType(
    private val items: List<BudgetProgress>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = null.also { items[i] }
}
