/*
 * Tests the budgets tab: creating category budgets through the sheet, the server's refusal of a
 * second budget on a taken category, editing a limit, and a delete guarded by an acknowledgement.
 * prepare adds a 50,000 food expense to cash so one budget shows spending.
 */
package com.landeza.app.planes

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.landeza.app.data.AppContainer
import com.landeza.app.data.model.NewTransactionInput
import com.landeza.app.data.model.TransactionType
import kotlinx.coroutines.runBlocking
import org.junit.Test

class BudgetsTest : PlanesTest() {
    override fun prepare() {
        super.prepare()
        runBlocking {
            AppContainer.categoryRepository.refresh()
            AppContainer.transactionRepository.add(NewTransactionInput(cash.id, 50_000.0, TransactionType.EXPENSE, category = "exp.food"))
        }
    }

    /**
     * Walks the sheet in order: category scope, the category, the whole category, then the limit
     * in the first field.
     */
    private fun newBudget(category: String, limit: String) {
        click("Nuevo presupuesto")
        click("Una categoría")
        click(category)
        click("Toda la categoría")
        field(0).performTextInput(limit)
        click("Crear presupuesto")
    }

    /** Two budgets, a third on a taken category (409), an edit and a confirmed delete. */
    @Test fun createEditTakenAndDelete() {
        openPlanes("Presupuestos")
        newBudget("Alimentación", "500000")
        // 50,000 of 500,000 is 10%.
        waitForDesc("Alimentación, 10% usado, Vas bien. $50.000 de $500.000")
        newBudget("Transporte", "200000")
        waitForDesc("Transporte, 0% usado")
        // The summary adds the limits: 500,000 + 200,000 = 700,000.
        waitForText("$700.000")

        // Food already has a budget, so the server refuses this one and the sheet shows the
        // message.
        newBudget("Alimentación", "100000")
        waitForText("Ya tienes un presupuesto para esta categoría.")
        rule.onNode(hasContentDescription("Cerrar")).performClick()
        waitGone("Ya tienes un presupuesto para esta categoría.")

        rule.onNode(hasContentDescription("Transporte,", substring = true)).performClick()
        waitForText("Editar presupuesto")
        field(0).performTextReplacement("300000")
        click("Guardar cambios")
        waitForDesc("Transporte, 0% usado, Vas bien. $0 de $300.000")
        // After the edit the total is 500,000 + 300,000 = 800,000.
        waitForText("$800.000")

        rule.onNode(hasContentDescription("Alimentación,", substring = true)).performClick()
        click("Eliminar presupuesto")
        waitForText("Entiendo que no se puede deshacer")
        val confirm = last("Eliminar presupuesto")
        // The confirm button stays disabled until the acknowledgement is ticked.
        confirm.assertIsNotEnabled()
        click("Entiendo que no se puede deshacer")
        confirm.assertIsEnabled().performClick()
        // Only Transporte's 300,000 remains in the total.
        waitForText("$300.000")
    }
}
