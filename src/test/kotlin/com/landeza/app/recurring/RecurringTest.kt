/*
 * Drives the list of scheduled movements from home, for a user whose bank wallet holds two monthly
 * expense series: Arriendo, due two days ago, and Gimnasio, due today. prepare creates both series
 * directly through the repository. Each test then opens the list with openRecurring and acts on
 * rows by their button texts. The checks wait for screen labels built with shortDateLabel in
 * Spanish and read the repositories' state flows.
 */
package com.landeza.app.recurring

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.landeza.app.AppTest
import com.landeza.app.data.AppContainer
import com.landeza.app.data.formatMoney
import com.landeza.app.data.model.AppLanguage
import com.landeza.app.data.model.NewTransactionInput
import com.landeza.app.data.model.RecurrenceInterval
import com.landeza.app.data.model.TransactionType
import com.landeza.app.ui.shortDateLabel
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.annotation.Config

/** A tall screen: every row and sheet field is laid out without scrolling (performScrollTo hangs under Robolectric). */
@Config(qualifiers = "w400dp-h1800dp")
class RecurringTest : AppTest() {
    /**
     * today and overdue are read once per test instance, so the labels the tests wait for use the
     * same dates the series were created with.
     */
    private val today = LocalDate.now()
    private val overdue = today.minusDays(2)

    override fun prepare() {
        signUp()
        val bank = wallet("Banco", 1_000_000.0)
        runBlocking {
            AppContainer.categoryRepository.refresh()
            // Arriendo is 300 000 starting two days back and Gimnasio is 80 000 starting today;
            // both are monthly, with the category exp.home.rent and the two trailing arguments
            // null.
            for ((name, amount, date) in listOf(Triple("Arriendo", 300_000.0, overdue), Triple("Gimnasio", 80_000.0, today)))
                AppContainer.recurringSeriesRepository.create(
                    NewTransactionInput(bank.id, amount, TransactionType.EXPENSE, date.toString(), name, "exp.home.rent"),
                    RecurrenceInterval.MONTHLY, null, null,
                )
        }
    }

    private fun openRecurring() {
        // waitForText returns the node, so the tap happens only once the link is shown; waiting
        // for Pausar makes sure the rows are drawn.
        waitForText("Ver programados").performClick()
        waitForText("Pausar")
    }

    /**
     * Builds the Spanish subtitle of a monthly series whose next date is d, so expected dates
     * follow the app's own short date format.
     */
    private fun nextLabel(d: LocalDate) = "Mensual · Próximo: ${shortDateLabel(d.toString(), AppLanguage.ES)}"

    /**
     * Waits up to ten seconds until no node of the merged tree shows exactly this text.
     */
    private fun gone(text: String) = rule.waitUntil(10_000) { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty() }

    @Test fun confirmOneSkipAnotherMovesBalancesAndDates() {
        openRecurring()
        waitForText("Mensual · Vencido desde ${shortDateLabel(overdue.toString(), AppLanguage.ES)}")
        waitForText("Mensual · Vence hoy")
        // The overdue series sorts first.
        rule.onAllNodesWithText("Confirmar")[0].performClick()
        // Confirming moves Arriendo one month past its own due date, not past today: with overdue
        // = today − 2 days, the next date shown is overdue plus one month.
        waitForText(nextLabel(overdue.plusMonths(1)))
        // At this point only Gimnasio is still due, so a single Omitir is on screen; skipping
        // moves it to today plus one month without adding a movement.
        rule.onNodeWithText("Omitir").performClick()
        waitForText(nextLabel(today.plusMonths(1)))
        gone("Confirmar")
        // Only the confirmed series left a transaction; the skipped one added none.
        assertEquals(listOf("Arriendo"), AppContainer.transactionRepository.transactions.value.map { it.description })

        rule.onNodeWithContentDescription("Atrás").performClick()
        // Home balance: 1 000 000 − 300 000 = 700 000, since the skipped 80 000 was never taken.
        waitForText(formatMoney(700_000.0, "COP"))
    }

    @Test fun pausedSeriesOffersNoOccurrenceUntilResumedAndEditOpensIt() {
        openRecurring()
        // Index 0 is Arriendo, the overdue row that sorts first.
        rule.onAllNodesWithText("Pausar")[0].performClick()
        waitForText("En pausa")
        // Paused goes last and loses confirm/skip; the other still offers them.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Confirmar").fetchSemanticsNodes().size == 1 }
        // The pause is also checked in the repository, where the series' active flag is false.
        assertEquals(false, AppContainer.recurringSeriesRepository.series.value.first { it.name == "Arriendo" }.active)
        rule.onNodeWithText("Reanudar").performClick()
        gone("En pausa")
        // Once resumed, both series offer Confirmar again.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Confirmar").fetchSemanticsNodes().size == 2 }

        // Edit opens the series in the movement form.
        rule.onAllNodesWithText("Editar")[0].performClick()
        // The form's title and the series' name confirm that Edit opened Arriendo.
        waitForText("Editar programado")
        waitForText("Arriendo")
    }
}
