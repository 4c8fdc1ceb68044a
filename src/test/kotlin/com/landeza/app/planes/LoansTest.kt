package com.landeza.app.planes

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.landeza.app.data.AppContainer
import com.landeza.app.data.model.LoanKind
import com.landeza.app.data.model.NewTransactionInput
import com.landeza.app.data.model.TransactionType
import com.landeza.app.data.model.Wallet
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Test

class LoansTest : PlanesTest() {
    private lateinit var cash: Wallet

    override fun prepare() {
        signUp()
        cash = wallet("Efectivo", 1_000_000.0)
    }

    private fun lend(person: String, amount: Double) = runBlocking {
        AppContainer.transactionRepository.add(
            NewTransactionInput(cash.id, amount, TransactionType.EXPENSE, category = "exp.other", counterpartyName = person, loanKind = LoanKind.LENT),
        )
    }

    private fun newLoan(button: String, amount: String, person: String) {
        click(button)
        field(0).performTextInput(amount)
        field(1).performTextInput(person)
        click("Guardar")
    }

    /** A loan on each side; one paid in part, then settled. */
    @Test fun bothSidesPartPaymentAndSettle() {
        openPlanes("Préstamos")
        newLoan("Nuevo préstamo a alguien", "100000", "Carlos")
        waitForText("Carlos")
        waitForText("$100.000")
        click("Me prestaron")
        newLoan("Nuevo préstamo recibido", "50000", "Lucía")
        waitForText("Lucía")
        waitForText("1 préstamo · 0 saldados")
        waitForBalance(cash, 950_000.0)

        click("Registrar pago")
        field(0).performTextReplacement("20000")
        click("Registrar pago")
        waitForText("Sin fecha de pago · pagado $20.000 de $50.000")
        waitForText("$30.000")
        click("Registrar pago")
        field(0).assertTextEquals("30000")
        click("Registrar pago")
        waitForText("Saldado · $50.000")
        waitForText("1 préstamo · 1 saldado")
        waitForBalance(cash, 900_000.0)
        click("Presté")
        waitForText("Carlos")
    }

    /** Outstanding = amount less the repayments: the pay sheet offers it and refuses more. */
    @Test fun paymentIsCappedByOutstanding() {
        val loan = lend("Marta", 100_000.0)
        runBlocking { AppContainer.transactionRepository.settleLoan(loan.id, 40_000.0, cash.id) }
        openPlanes("Préstamos")
        waitForText("Sin fecha de pago · pagado $40.000 de $100.000")
        click("Registrar pago")
        waitForText("Pendiente $60.000 de $100.000")
        field(0).assertTextEquals("60000")
        field(0).performTextReplacement("70000")
        waitForText("El pago supera lo pendiente. Se registrarán $60.000.")
        rule.onAllNodesWithText("Registrar pago").let { it[it.fetchSemanticsNodes().size - 1] }.assertIsNotEnabled()
    }

    /** Edit the amount, then delete after the confirm. */
    @Test fun editAndDelete() {
        lend("Marta", 100_000.0)
        openPlanes("Préstamos")
        click("Editar")
        waitForText("Editar préstamo")
        field(0).performTextReplacement("120000")
        click("Guardar")
        waitForText("$120.000")
        waitForBalance(cash, 880_000.0)
        click("Editar")
        click("Eliminar préstamo")
        waitForText("¿Eliminar este préstamo?")
        click("Eliminar préstamo")
        waitForText("No tienes préstamos hechos", substring = true)
        waitForBalance(cash, 1_000_000.0)
        assertTrue(AppContainer.transactionRepository.transactions.value.isEmpty())
    }
}
