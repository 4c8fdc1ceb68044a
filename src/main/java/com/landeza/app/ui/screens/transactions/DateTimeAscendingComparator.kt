/*
 * Orders transactions by their combined date-plus-time value, smallest first, via compareValues.
 */
package com.landeza.app.ui.screens.transactions

import com.landeza.app.data.model.Transaction

class DateTimeAscendingComparator : Comparator<Transaction> {
    override fun compare(o1: Transaction, o2: Transaction): Int =
        compareValues(o1.date + o1.time, o2.date + o2.time)
}
