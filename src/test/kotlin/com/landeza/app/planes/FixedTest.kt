package com.landeza.app.planes

import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.landeza.app.data.AppContainer
import com.landeza.app.data.model.NewTransactionInput
import com.landeza.app.data.model.TransactionType
import com.landeza.app.data.model.Wallet
import com.landeza.app.data.repository.FixedExpenseRepository
import kotlinx.coroutines.runBlocking
import java.time.LocalDate
import org.junit.Test

class FixedTest : PlanesTest() {
    private lateinit var cash: Wallet

    override fun prepare() {
        signUp()
        cash = wallet("Efectivo", 1_000_000.0)
        runBlocking {
            AppContainer.categoryRepository.refresh()
            AppContainer.transactionRepository.add(NewTransactionInput(cash.id, 2_000_000.0, TransactionType.INCOME, category = "inc.salary"))
        }
    }

    /** A fixed expense due today: created, then paid; the summary follows each step. */
    @Test fun createAndPay() {
        openPlanes("Fijos")
        waitForText("$2.000.000")
        click("Nuevo gasto fijo")
        click("Hogar")
        click("Arriendo")
        field(0).performTextInput("800000")
        click("Guardar gasto fijo")
        waitForText("Vence hoy", substring = true)
        waitForText("$1.200.000")
        waitForText("Gastos fijos · 0 de 1 pagados")
        click("Pagar")
        waitForText("Pagado el", substring = true)
        waitForText("Gastos fijos · 1 de 1 pagados")
        waitForBalance(cash, 2_200_000.0)
    }

    /** Skip moves it to next month; delete asks first and removes it. */
    @Test fun skipThenDelete() {
        val payDay = LocalDate.now().dayOfMonth
        runBlocking {
            AppContainer.fixedExpenseRepository.create(FixedExpenseRepository.Draft("Gimnasio", 90_000.0, cash.id, "exp.health", payDay, false))
        }
        openPlanes("Fijos")
        click("Omitir este mes")
        waitForText("Próximo:", substring = true)
        click("Gimnasio")
        click("Eliminar gasto fijo")
        click("Entiendo que no se puede deshacer")
        click("Eliminar gasto fijo")
        waitForText("Agrega tus gastos fijos", substring = true)
        waitForBalance(cash, 3_000_000.0)
    }
}
