/*
 * Tests the fixed-expenses tab with one rent expense due today, created, paid and deleted on top
 * of a 2,000,000 salary added to cash in prepare.
 */
package com.landeza.app.planes

import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.landeza.app.data.AppContainer
import com.landeza.app.data.model.NewTransactionInput
import com.landeza.app.data.model.TransactionType
import kotlinx.coroutines.runBlocking
import org.junit.Test

class FixedTest : PlanesTest() {
    override fun prepare() {
        super.prepare()
        runBlocking {
            AppContainer.categoryRepository.refresh()
            AppContainer.transactionRepository.add(NewTransactionInput(cash.id, 2_000_000.0, TransactionType.INCOME, category = "inc.salary"))
        }
    }

    /** A fixed expense due today: created, paid (the summary follows), then deleted. */
    @Test fun createAndPay() {
        openPlanes("Fijos")
        waitForText("$2.000.000")
        click("Nuevo gasto fijo")
        click("Hogar")
        click("Arriendo")
        field(0).performTextInput("800000")
        click("Guardar gasto fijo")
        // The save button leaving the screen shows the sheet has closed.
        waitGone("Guardar gasto fijo")
        waitForText("Vence hoy", substring = true)
        // 2,000,000 of income less the 800,000 rent.
        waitForText("$1.200.000")
        waitForText("Gastos fijos · 0 de 1 pagados")
        click("Pagar")
        waitForText("Pagado el", substring = true)
        waitForText("Gastos fijos · 1 de 1 pagados")
        // Paying takes the 800,000 from cash, leaving 2,200,000.
        waitForBalance(2_200_000.0)
        click("Arriendo")
        click("Eliminar gasto fijo")
        click("Entiendo que no se puede deshacer")
        // This second tap is the confirmation, enabled only by the acknowledgement above.
        click("Eliminar gasto fijo")
        waitForText("Agrega tus gastos fijos", substring = true)
    }
}
