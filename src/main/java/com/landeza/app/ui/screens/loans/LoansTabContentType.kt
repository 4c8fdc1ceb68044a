package com.landeza.app.ui.screens.loans

import com.landeza.app.data.model.Transaction

private class LoansTabContentType(
    private val items: List<Transaction>,
) : (Int) -> Any? {
    /**
     * Every item gets a null content type, so all items share one type.
     */
    override fun invoke(i: Int): Any? {
        items[i]
        return null
    }
}
