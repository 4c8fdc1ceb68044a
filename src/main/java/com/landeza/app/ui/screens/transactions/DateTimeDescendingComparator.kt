/*
 * Orders transactions by their combined date-plus-time value, largest first, by swapping the
 * operands.
 */
package com.landeza.app.ui.screens.transactions

import com.landeza.app.data.model.Transaction

class DateTimeDescendingComparator : Comparator<Transaction> {
    override fun compare(o1: Transaction, o2: Transaction): Int =
        compareValues(o2.date + o2.time, o1.date + o1.time)
}
