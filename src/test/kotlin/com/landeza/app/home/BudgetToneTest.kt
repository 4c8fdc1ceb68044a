package com.landeza.app.home

import com.landeza.app.ui.screens.home.BudgetTone
import com.landeza.app.ui.screens.home.budgetTone
import org.junit.Assert.assertEquals
import org.junit.Test

class BudgetToneTest {
    /** PlanesScreen's thresholds: its state note turns at 65% and its border at 90%. */
    @Test fun toneTurnsAt65And90() {
        assertEquals(listOf(BudgetTone.POSITIVE, BudgetTone.WARNING, BudgetTone.WARNING, BudgetTone.NEGATIVE),
            listOf(64, 65, 89, 90).map { budgetTone(it) })
    }
}
