/*
 * Lists the transaction filter options, each paired with the StringKey it carries.
 */
package com.landeza.app.ui.screens.transactions

import com.landeza.app.ui.StringKey

enum class TypeFilter(val key: StringKey) {
    ALL(StringKey.TXN_LIST_FILTER_ALL),
    EXPENSE(StringKey.HOME_EXPENSES),
    INCOME(StringKey.HOME_INCOME),
    PENDING(StringKey.TXN_LIST_FILTER_PENDING),
}
