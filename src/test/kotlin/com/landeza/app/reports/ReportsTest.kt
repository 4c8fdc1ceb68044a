/*
 * Seeds one wallet that starts at zero with five movements, spread over this month, last month and
 * four months back. The test then checks the Reports totals for the 3-month and 6-month ranges,
 * and the detail of a tapped month. Amounts are matched as COP text made by formatMoney, so
 * expectations follow the screen's own formatting.
 */
package com.landeza.app.reports

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.landeza.app.AppTest
import com.landeza.app.data.AppContainer
import com.landeza.app.data.formatMoney
import com.landeza.app.data.model.NewTransactionInput
import com.landeza.app.data.model.TransactionType
import com.landeza.app.data.model.TransactionType.EXPENSE
import com.landeza.app.data.model.TransactionType.INCOME
import java.time.YearMonth
import java.time.format.TextStyle
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.robolectric.annotation.Config

/** A tall screen: every row and sheet field is laid out without scrolling (performScrollTo hangs under Robolectric). */
@Config(qualifiers = "w400dp-h1800dp")
class ReportsTest : AppTest() {
    private val fourBack = YearMonth.now().minusMonths(4)

    override fun prepare() {
        signUp()
        val bank = wallet("Banco", 0.0)
        fun tx(type: TransactionType, amount: Double, month: YearMonth, day: Int) = runBlocking {
            // In the current month the date is always today, whatever day is passed; other months
            // use that day of the month.
            val date = if (month == YearMonth.now()) java.time.LocalDate.now() else month.atDay(day)
            // Only expenses carry a category; incomes are sent with none.
            AppContainer.transactionRepository.add(NewTransactionInput(bank.id, amount, type, date.toString(), category = if (type == EXPENSE) "exp.home.rent" else null))
        }
        runBlocking { AppContainer.categoryRepository.refresh() }
        tx(INCOME, 2_000_000.0, YearMonth.now(), 1)
        tx(EXPENSE, 500_000.0, YearMonth.now(), 1)
        tx(EXPENSE, 100_000.0, YearMonth.now().minusMonths(1), 1)
        tx(INCOME, 1_000_000.0, fourBack, 1)
        tx(EXPENSE, 400_000.0, fourBack, 2)
    }

    private fun money(v: Double) = formatMoney(v, "COP")

    @Test fun totalsMatchTheMovementsForTwoRanges() {
        waitForText("Reportes").performClick()
        // 3 months: this month and last; expenses up 50% on the 3 months before.
        waitForText("Últimos 3 meses")
        // 3-month range: income 2 000 000 minus expenses 500 000 + 100 000 gives 1 400 000, and 1
        // 400 000 / 2 000 000 is the 70% awaited below.
        waitForText(money(1_400_000.0))
        waitForText(money(2_000_000.0))
        waitForText(money(600_000.0))
        waitForText("70%")
        // The three months before hold only the 400 000 expense from four months back, so 600 000
        // against 400 000 is +50%, or 200 000 more.
        waitForText("+50%")
        waitForText("${money(200_000.0)} más")

        rule.onNodeWithText("6 meses").performClick()
        waitForText("Últimos 6 meses")
        // 6-month range: income 3 000 000 against expenses 1 000 000; the remaining 2 000 000 / 3
        // 000 000 = 66.7% shows truncated as 66%.
        waitForText(money(3_000_000.0))
        waitForText(money(1_000_000.0))
        waitForText("66%")

        // A tap on a month shows that month.
        val short = fourBack.month.getDisplayName(TextStyle.SHORT, Locale.forLanguageTag("es")).trimEnd('.')
        // trimEnd drops any trailing period of the Spanish short month name, so the text matches
        // the chart label.
        rule.onNodeWithText(short).performClick()
        val full = fourBack.month.getDisplayName(TextStyle.FULL, Locale.forLanguageTag("es"))
        waitForText("Gasto en $full")
        // That month's only expense is the 400 000 one.
        waitForText(money(400_000.0))
    }
}
