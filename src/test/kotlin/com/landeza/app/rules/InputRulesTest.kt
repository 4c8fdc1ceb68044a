/*
 * Plain JVM tests, with no Robolectric runner and no UI, of pure rules: AmountPad's expression
 * evaluation and parsing, the thousands grouping transformation with its offset mapping,
 * RecurringSeries.isDue and BudgetRepository.percentOf.
 */
package com.landeza.app.rules

import androidx.compose.ui.text.AnnotatedString
import com.landeza.app.data.model.RecurrenceInterval
import com.landeza.app.data.model.RecurringSeries
import com.landeza.app.data.model.TransactionType
import com.landeza.app.data.repository.BudgetRepository
import com.landeza.app.ui.ThousandsGroupingVisualTransformation
import com.landeza.app.ui.screens.addtransaction.AmountPad
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules behind amount entry, budgets' bars and due series. */
class InputRulesTest {
    @Test fun amountPadEvaluatesExpressions() {
        // × binds tighter than +, so 2+3×4 = 14; a comma also works as decimal mark, so 1,25+0.5 =
        // 1.75; a trailing operator is ignored, so 50+ gives 50; numStr(1234.567) reads back as
        // 1234.57.
        assertEquals(14.0, AmountPad.eval("2+3×4"), 0.0)
        assertEquals(50.0, AmountPad.eval("100 - 20 - 30"), 0.0)
        assertEquals(2.5, AmountPad.eval("10÷4"), 0.0)
        assertEquals(1.75, AmountPad.eval("1,25+0.5"), 0.0)
        assertEquals(5.0, AmountPad.eval("-5+10"), 0.0)
        assertEquals(50.0, AmountPad.eval("50+"), 0.0)
        assertEquals(1234.57, AmountPad.eval(AmountPad.numStr(1234.567)), 0.0)
    }

    @Test fun amountPadGivesZeroForBadInput() {
        // The bad input is the assertion message; empty text, letters, doubled dots or operators,
        // parentheses, division by zero and trailing letters all evaluate to 0.0, while parse
        // returns null for an expression.
        for (bad in listOf("", "abc", "1..2", "2**3", "(1+2)", "5/0", "12abc")) assertEquals(bad, 0.0, AmountPad.eval(bad), 0.0)
        assertEquals(null, AmountPad.parse("1+2"))
    }

    @Test fun groupingShowsSpacesAndMapsOffsetsBothWays() {
        val raw = "-1234567,25"
        val t = ThousandsGroupingVisualTransformation().filter(AnnotatedString(raw))
        assertEquals("-1 234 567,25", t.text.text)
        val m = t.offsetMapping
        // Each inserted space shifts later offsets by one: original offset 2, just after "-1",
        // maps to 3, past the space. Going back, offsets 2 and 3 on either side of that space both
        // map to 2.
        assertEquals(listOf(0, 1, 3, 4, 5, 7, 8, 9, 10, 11, 12, 13), (0..raw.length).map { m.originalToTransformed(it) })
        assertEquals(listOf(0, 1, 2, 2, 3, 4, 5, 5, 6, 7, 8, 9, 10, 11), (0..t.text.length).map { m.transformedToOriginal(it) })
        // A number under four digits gets no space.
        assertEquals("12", ThousandsGroupingVisualTransformation().filter(AnnotatedString("12")).text.text)
    }

    @Test fun seriesIsDueFromItsDateOn() {
        // Only the series' date changes between calls: today plus the given days.
        fun due(days: Long) = RecurringSeries("s", "Arriendo", 1.0, TransactionType.EXPENSE, "", RecurrenceInterval.MONTHLY,
            LocalDate.now().plusDays(days).toString(), true, "w").isDue()
        // A series is due when its date is today or earlier.
        assertTrue(due(-3))
        assertTrue(due(0))
        assertFalse(due(1))
    }

    @Test fun budgetPercentageTruncatesAndNeedsALimit() {
        // 159 980 / 200 000 is 79.99%, truncated to 79; spending over the limit goes above 100; a
        // zero limit gives 0.
        assertEquals(79, BudgetRepository.percentOf(159_980.0, 200_000.0))
        assertEquals(150, BudgetRepository.percentOf(300.0, 200.0))
        assertEquals(0, BudgetRepository.percentOf(50.0, 0.0))
    }
}
