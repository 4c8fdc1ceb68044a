/*
 * Tests the movements flows end to end from the app's start: searching and filtering the list, the
 * detail sheet, new expenses, incomes and transfers, series, the barcode scanner, overdraft and
 * delete confirmations, and the loan hand-off. prepare seeds cash at 100,000 and bank at 50,000,
 * then a 20,000 lunch today and a 300,000 salary yesterday. Tests therefore start from cash
 * 80,000, bank 350,000 and two movements. Balances are checked by polling the wallet repository
 * after a refresh, and counts by reading the transaction repository's current list.
 */
package com.landeza.app.movements

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.landeza.app.AppTest
import com.landeza.app.tap
import com.landeza.app.data.AppContainer
import com.landeza.app.data.model.NewTransactionInput
import com.landeza.app.data.model.RecurrenceInterval
import com.landeza.app.data.model.TransactionStatus
import com.landeza.app.data.model.TransactionType
import com.landeza.app.data.model.Wallet
import com.landeza.app.data.todayISO
import java.io.File
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Movements from the app's start: list, detail, new and edited movements, series and the scanner. */
class MovementsTest : AppTest() {
    private lateinit var cash: Wallet
    private lateinit var bank: Wallet
    /**
     * A getter, so each use reads the container's current repository.
     */
    private val repo get() = AppContainer.transactionRepository

    override fun prepare() {
        signUp()
        cash = wallet("Efectivo", 100_000.0)
        bank = wallet("Banco", 50_000.0)
        runBlocking {
            // Categories are loaded before the movements are added, as the seed helper also does.
            AppContainer.categoryRepository.refresh()
            repo.add(NewTransactionInput(cash.id, 20_000.0, TransactionType.EXPENSE, description = "Almuerzo", category = "exp.food.restaurants"))
            repo.add(NewTransactionInput(bank.id, 300_000.0, TransactionType.INCOME, LocalDate.now().minusDays(1).toString(), "Sueldo", "inc.salary"))
        }
    }

    /**
     * Reads the cached wallet list; first throws if the wallet is no longer there.
     */
    private fun balance(w: Wallet) = AppContainer.walletRepository.wallets.value.first { it.id == w.id }.currentBalance

    private fun waitForBalance(w: Wallet, expected: Double) {
        // The cached balance only changes on refresh, so each poll refreshes before an exact
        // comparison, for up to ten seconds.
        rule.waitUntil(10_000) { runBlocking { AppContainer.walletRepository.refresh() }; balance(w) == expected }
    }

    private fun openTab(label: String) {
        // SALDO TOTAL marks home as loaded; the label may also match non-clickable text, so the
        // first clickable match is used.
        waitForText("SALDO TOTAL")
        rule.onAllNodes(hasText(label) and hasClickAction())[0].performClick()
    }

    private fun fab() {
        // The single-node click fails when nothing matches, so the add button is awaited first.
        rule.waitUntil(10_000) { rule.onAllNodes(hasContentDescription("Agregar")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(hasContentDescription("Agregar")).performClick()
    }

    /**
     * ready is the text that proves the form opened; with no wallets it is the empty state
     * instead.
     */
    private fun openNewMovement(ready: String = "Guardar movimiento") {
        fab()
        tap("Registrar movimiento")
        waitForText(ready)
    }

    /**
     * Replacement clears the Valor field first, so "25000" sets 25,000 rather than appending
     * digits.
     */
    private fun amount(value: String) = rule.onNode(hasContentDescription("Valor") and hasSetTextAction()).performTextReplacement(value)

    @Test fun listFindsMovementsBySearchAndFilter() {
        openTab("Movimientos")
        // Almuerzo is dated today and Sueldo yesterday, hence the HOY and AYER headers.
        waitForText("Almuerzo"); waitForText("HOY"); waitForText("AYER"); waitForText("Sueldo")
        waitForText("Buscar movimientos")
        // The lowercase "almu" must still match "Almuerzo"; the wait is for Sueldo to drop out.
        rule.onNode(hasSetTextAction()).performTextInput("almu")
        rule.waitUntil { rule.onAllNodesWithText("Sueldo").fetchSemanticsNodes().isEmpty() }
        waitForText("Almuerzo")
        rule.onNode(hasSetTextAction()).performTextReplacement("zzz")
        waitForText("No hay movimientos que coincidan.")
        // Quitar filtros clears the search before the filter sheet is tried.
        tap("Quitar filtros")
        tap("Filtros")
        // Filtering to incomes leaves only Sueldo, so the sheet offers one result.
        tap("Ingresos")
        tap("Ver 1 resultados")
        rule.waitUntil { rule.onAllNodesWithText("Almuerzo").fetchSemanticsNodes().isEmpty() }
        waitForText("Sueldo")
        tap("1 activos", substring = true)
        tap("Todos")
        tap("Alimentación")
        tap("Ver 1 resultados")
        rule.waitUntil { rule.onAllNodesWithText("Sueldo").fetchSemanticsNodes().isEmpty() }
        waitForText("Almuerzo")
    }

    @Test fun detailAttachesRemovesEditsAndDeletes() {
        openTab("Movimientos")
        tap("Almuerzo")
        tap("Adjuntar comprobante")
        val file = File(rule.activity.cacheDir, "recibo.txt").apply { writeText("total 20000") }
        val shadow = shadowOf(rule.activity)
        // The attach button starts an activity for result; its intent is taken from the shadow so
        // that same request can be answered.
        val request = shadow.nextStartedActivityForResult.intent
        // The result, a file Uri to a text file in the cache, is delivered on the UI thread.
        rule.runOnUiThread { shadow.receiveResult(request, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file))) }
        waitForText("recibo.txt", substring = true)
        // The stored movement keeps the file's name as its attachment name.
        assertEquals("recibo.txt", repo.transactions.value.first { it.description == "Almuerzo" }.attachmentName)
        tap("Quitar comprobante")
        waitForText("Adjuntar comprobante")
        tap("Editar")
        waitForText("Editar movimiento")
        // Raising the lunch from 20,000 to 25,000 takes cash from 80,000 to 75,000.
        amount("25000")
        tap("Guardar")
        waitForBalance(cash, 75_000.0)
        tap("Eliminar movimiento")
        // The second "Eliminar movimiento" is the confirm dialog's button, shown over the sheet's
        // own.
        rule.waitUntil { rule.onAllNodesWithText("Eliminar movimiento").fetchSemanticsNodes().size == 2 }
        rule.onAllNodesWithText("Eliminar movimiento")[1].performClick()
        rule.waitUntil(10_000) { repo.transactions.value.none { it.description == "Almuerzo" } }
        // Deleting the 25,000 lunch returns cash to 100,000.
        waitForBalance(cash, 100_000.0)
    }

    @Test fun newExpenseIncomeAndTransferMoveTheBalances() {
        openNewMovement()
        // Expense of 12,000 from cash: 80,000 → 68,000.
        amount("12000"); tap("Alimentación"); tap("Guardar movimiento")
        waitForBalance(cash, 68_000.0)
        openNewMovement()
        // Income of 5,000 into Banco: 350,000 → 355,000.
        tap("Ingreso"); amount("5000"); tap("Salario"); tap("Banco"); tap("Guardar movimiento")
        waitForBalance(bank, 355_000.0)
        openNewMovement()
        // The 10,000 transfer leaves cash (68,000 → 58,000) and reaches bank (355,000 → 365,000).
        tap("Transferencia"); amount("10000"); tap("Efectivo"); tap("Guardar movimiento")
        waitForBalance(cash, 58_000.0)
        waitForBalance(bank, 365_000.0)
    }

    @Test fun emptyAmountIsRefused() {
        openNewMovement()
        // Saving with no amount keeps the form open with the amount prompt, and no third movement
        // is stored.
        tap("Alimentación"); tap("Guardar movimiento")
        waitForText("Toca para escribir el valor")
        assertEquals(2, repo.transactions.value.size)
    }

    @Test fun monthlySeriesIsCreatedAndItsSeriesEdited() {
        openNewMovement()
        // Mensual sits under Más opciones; once chosen, the save button reads Guardar y repetir.
        amount("80000"); tap("Hogar"); tap("Más opciones"); tap("Mensual"); tap("Guardar y repetir")
        rule.waitUntil(10_000) { AppContainer.recurringSeriesRepository.series.value.size == 1 }
        val series = AppContainer.recurringSeriesRepository.series.value.single()
        assertEquals(RecurrenceInterval.MONTHLY, series.interval)
        tap("1 programado")
        tap("Editar")
        waitForText("Editar programado")
        amount("90000"); tap("Guardar programado")
        // The series cache is refreshed on each poll until the edited 90,000 comes back.
        rule.waitUntil(10_000) {
            runBlocking { AppContainer.recurringSeriesRepository.refresh() }
            AppContainer.recurringSeriesRepository.series.value.single().amount == 90_000.0
        }
    }

    @Test fun scannerRegistersAKnownCodeAndMissesAnUnknownOne() {
        fab()
        tap("Lee el código de barras y registra la compra")
        waitForText("Necesitamos la cámara para leer el código de barras.")
        // Matches the one button with neither text nor content description, used here as the code
        // search button.
        val search = SemanticsMatcher("search button") {
            it.config.getOrNull(SemanticsProperties.Role) == Role.Button && SemanticsProperties.ContentDescription !in it.config &&
                SemanticsProperties.Text !in it.config
        }
        waitForText("O escribe el código")
        // 0000 is not a known product, so the not-found state shows.
        rule.onNode(hasSetTextAction()).performTextInput("0000")
        rule.onNode(search).performClick()
        waitForText("No encontramos este producto.")
        tap("Intentar de nuevo")
        rule.onNode(hasSetTextAction()).performTextReplacement("7701234000011")
        rule.onNode(search).performClick()
        // This code returns "Leche entera 1 L" with id p1, and its price of 4,500 is typed next.
        waitForText("Leche entera 1 L")
        rule.onNode(hasSetTextAction()).performTextInput("4500")
        tap("Efectivo")
        tap("Registrar compra")
        rule.waitUntil(10_000) { repo.transactions.value.any { it.productId == "p1" && it.description == "Leche entera 1 L" } }
        // Cash 80,000 − 4,500 = 75,500.
        waitForBalance(cash, 75_500.0)
    }

    @Test fun anOverdraftIsConfirmedBeforeSaving() {
        openNewMovement()
        // 90,000 against cash of 80,000 would overdraw, so a warning comes first; Revisar backs
        // out without saving.
        amount("90000"); tap("Alimentación"); tap("Guardar movimiento")
        tap("Revisar")
        assertEquals(2, repo.transactions.value.size)
        // Confirming anyway saves it: 80,000 − 90,000 = −10,000.
        tap("Guardar movimiento"); tap("Registrar de todas formas")
        waitForBalance(cash, -10_000.0)
    }

    @Test fun aMovementForTomorrowIsScheduledWithoutMovingTheBalance() {
        openNewMovement()
        // A date of tomorrow turns the save into Programar and stores a PLANNED movement.
        amount("7000"); tap("Alimentación"); tap("Mañana"); tap("Programar")
        rule.waitUntil(10_000) { repo.transactions.value.any { it.status == TransactionStatus.PLANNED } }
        // Cash stays at 80,000, as the planned movement does not move the balance.
        waitForBalance(cash, 80_000.0)
        // The Programados filter leaves only the planned movement, so Almuerzo disappears.
        tap("Filtros"); tap("Programados"); tap("Ver 1 resultados")
        rule.waitUntil { rule.onAllNodesWithText("Almuerzo").fetchSemanticsNodes().isEmpty() }
        waitForText("Alimentación")
    }

    @Test fun deletingAnOccurrenceNeedsTheAckAndDeletesItsSeries() {
        val series = AppContainer.recurringSeriesRepository
        runBlocking {
            series.create(NewTransactionInput(cash.id, 15_000.0, TransactionType.EXPENSE, description = "Gimnasio", category = "exp.health"),
                RecurrenceInterval.MONTHLY, null, null)
            // Confirming the first occurrence records a 15,000 movement from cash, taking it to
            // 65,000.
            series.confirmOccurrence(series.series.value.single().id)
        }
        openTab("Movimientos")
        tap("Gimnasio"); tap("Eliminar movimiento")
        rule.waitUntil { rule.onAllNodesWithText("Eliminar movimiento").fetchSemanticsNodes().size == 2 }
        // The dialog's delete stays disabled until the acknowledgement is ticked.
        rule.onAllNodesWithText("Eliminar movimiento")[1].assertIsNotEnabled()
        tap("Entiendo que no se puede deshacer")
        rule.onAllNodesWithText("Eliminar movimiento")[1].performClick()
        // Deleting the occurrence also removes its series, and the 15,000 comes back to cash.
        rule.waitUntil(10_000) { runBlocking { series.refresh() }; series.series.value.isEmpty() }
        waitForBalance(cash, 80_000.0)
    }

    @Test fun loanModeHandsTheAmountToTheLoanSheet() {
        openNewMovement()
        // Presté turns the form into a loan, and Ver préstamo opens the loan sheet instead of
        // saving.
        amount("30000"); tap("Más opciones"); tap("Presté"); tap("Ver préstamo")
        waitForText("Nombre de la persona")
        // The typed 30,000 is carried into the loan sheet's field, and still no movement is
        // stored.
        rule.onNode(hasSetTextAction() and hasText("30000")).assertExists()
        assertEquals(2, repo.transactions.value.size)
    }

    @Test fun withoutWalletsTheNewMovementLeadsToCreatingOne() {
        // With both wallets deleted, the new-movement entry shows an empty state whose button
        // leads to Cuentas.
        runBlocking { AppContainer.walletRepository.delete(cash.id); AppContainer.walletRepository.delete(bank.id) }
        openNewMovement("Aún no tienes cuentas")
        tap("Crear cuenta")
        waitForText("Cuentas")
    }
}
