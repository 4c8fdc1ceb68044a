package com.landeza.app.ui.screens.loans

import com.landeza.app.data.model.Transaction

/**
 * Adapts an (index, item) key function to the index-only form lazy lists use.
 */
private class LoansTabKey(
    private val key: (Int, Transaction) -> Any?,
    private val items: List<Transaction>,
) : (Int) -> Any? {
    override fun invoke(i: Int) = key(i, items[i])
}
