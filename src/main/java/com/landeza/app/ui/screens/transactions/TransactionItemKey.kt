/*
 * Turns a key function taking a position and a transaction into a lookup by index alone.
 */
package com.landeza.app.ui.screens.transactions

import com.landeza.app.data.model.Transaction

class TransactionItemKey(
    private val key: (Int, Transaction) -> Any,
    private val items: List<Transaction>,
) : (Int) -> Any {
    override fun invoke(i: Int) = key(i, items[i])
}
