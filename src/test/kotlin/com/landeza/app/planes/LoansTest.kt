/*
 * Tests the loans tab on both sides: lent money leaves cash and borrowed money adds to it. It
 * covers part and full repayments with the outstanding amount offered, and edits and deletes that
 * move the balance back. newLoan types the amount, then the person, into the first two fields and
 * waits for the sheet to close.
 */
package com.landeza.app.planes

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.landeza.app.data.AppContainer
import com.landeza.app.data.model.LoanKind
import com.landeza.app.data.model.NewTransactionInput
import com.landeza.app.data.model.TransactionType
import kotlinx.coroutines.runBlocking
import org.junit.Test

class LoansTest : PlanesTest() {
    private fun newLoan(button: String, amount: String, person: String) {
        click(button)
        field(0).performTextInput(amount)
        field(1).performTextInput(person)
        click("Guardar")
        waitGone("Guardar")
    }

    /** A loan on each side; one paid in part, then settled; the other edited and deleted. */
    @Test fun bothSidesPartPaymentAndSettle() {
        openPlanes("Préstamos")
        newLoan("Nuevo préstamo a alguien", "100000", "Carlos")
        waitForText("Carlos")
        waitForText("$100.000")
        // The save turns to the loan's side once it has refreshed the wallets: wait for that before turning.
        rule.waitUntil(10_000) { AppContainer.walletRepository.wallets.value.first { it.id == cash.id }.currentBalance == 900_000.0 }
        click("Me prestaron")
        newLoan("Nuevo préstamo recibido", "50000", "Lucía")
        waitForText("Lucía")
        waitForText("1 préstamo · 0 saldados")
        // Borrowing 50,000 takes cash from 900,000 to 950,000.
        waitForBalance(950_000.0)

        click("Registrar pago")
        field(0).performTextReplacement("20000")
        click("Registrar pago")
        // Paying 20,000 of the 50,000 leaves 30,000 outstanding.
        waitForText("Sin fecha de pago · pagado $20.000 de $50.000")
        waitForText("$30.000")
        click("Registrar pago")
        // The pay field is prefilled with what remains.
        field(0).assertTextEquals("30000")
        click("Registrar pago")
        waitForText("Saldado · $50.000")
        waitForText("1 préstamo · 1 saldado")
        // Settling pays back the full 50,000: 950,000 → 900,000.
        waitForBalance(900_000.0)
        click("Presté")
        click("Editar")
        field(0).performTextReplacement("120000")
        click("Guardar")
        waitGone("Guardar")
        waitForText("$120.000")
        click("Editar")
        click("Eliminar préstamo")
        waitForText("¿Eliminar este préstamo?")
        click("Eliminar préstamo")
        waitForText("No tienes préstamos hechos", substring = true)
        // With the lent loan deleted and the received one settled, cash returns to 1,000,000.
        waitForBalance(1_000_000.0)
    }

    /** Outstanding = amount less the repayments: the pay sheet offers it and refuses more. */
    @Test fun paymentIsCappedByOutstanding() {
        runBlocking {
            val loan = AppContainer.transactionRepository.add(
                NewTransactionInput(cash.id, 100_000.0, TransactionType.EXPENSE, category = "exp.other", counterpartyName = "Marta", loanKind = LoanKind.LENT),
            )
            // A 40,000 repayment against the 100,000 lent to Marta leaves 60,000 outstanding.
            AppContainer.transactionRepository.settleLoan(loan.id, 40_000.0, cash.id)
        }
        openPlanes("Préstamos")
        waitForText("Sin fecha de pago · pagado $40.000 de $100.000")
        click("Registrar pago")
        waitForText("Pendiente $60.000 de $100.000")
        field(0).assertTextEquals("60000")
        // 70,000 exceeds the 60,000 outstanding, so the warning shows and the confirm is disabled.
        field(0).performTextReplacement("70000")
        waitForText("El pago supera lo pendiente. Se registrarán $60.000.")
        last("Registrar pago").assertIsNotEnabled()
    }
}
