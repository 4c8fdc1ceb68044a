package com.landeza.app.ui.screens.transactions

import com.landeza.app.data.model.Transaction

/**
 * Content-type lookup by index; every row reports null.
 */
class TransactionItemContentType(
    private val items: List<Transaction>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        // Rows share a single content type; the lookup still checks the index.
        items[i]
        return null
    }
}
