package com.landeza.app.planes

import com.landeza.app.data.repository.FixedExpenseRepository.Companion.firstDate
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Test

/** The first occurrence of a new fixed expense: its pay day this month, or next month once passed. */
class FixedFirstDateTest {
    private fun d(s: String) = LocalDate.parse(s)

    @Test fun payDayTodayOrLaterStaysThisMonthElseNext() {
        assertEquals(d("2025-03-10"), firstDate(10, d("2025-03-10")))
        assertEquals(d("2025-03-31"), firstDate(31, d("2025-03-12")))
        assertEquals(d("2025-04-05"), firstDate(5, d("2025-03-10")))
        assertEquals(d("2025-04-30"), firstDate(31, d("2025-04-12")))
        assertEquals(d("2025-02-28"), firstDate(30, d("2025-01-31")))
    }
}
