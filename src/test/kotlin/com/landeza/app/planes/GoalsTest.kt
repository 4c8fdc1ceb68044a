/*
 * Tests savings goals. One goal is built through the multi-step sheet, paid from cash until
 * complete, then deleted with its money returned. Another payment is refused because the server
 * knows of a contribution the open sheet does not. pay opens the first goal's contribution sheet
 * and types the amount, leaving the submit to the caller.
 */
package com.landeza.app.planes

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.landeza.app.data.AppContainer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class GoalsTest : PlanesTest() {
    private fun pay(amount: String) {
        rule.onAllNodesWithText("Aportar")[0].performClick()
        rule.onNode(hasContentDescription("Valor del aporte")).performTextReplacement(amount)
    }

    /** A goal with a plan, paid twice (past what remains is refused), deleted with its money returned. */
    @Test fun createPayTwiceAndDelete() {
        openPlanes("Metas")
        click("Nueva meta")
        field(0).performTextInput("Viaje")
        click("Continuar")
        field(0).performTextInput("300000")
        click("Continuar")
        click("Plan de ahorro")
        field(0).performTextInput("50000")
        click("Continuar")
        click("Continuar")
        click("Crear meta")
        waitForText("Aún sin aportes")
        waitForText("$50.000 mensuales desde Efectivo", substring = true)

        pay("100000")
        click("Aportar")
        waitForText("Te faltan $200.000")
        // Cash 1,000,000 − 100,000 = 900,000, and 300,000 − 100,000 leaves 200,000 to go.
        waitForBalance(900_000.0)

        pay("250000")
        waitForText("Puedes aportar máximo $200.000")
        // An amount above the 200,000 cap keeps the submit disabled.
        last("Aportar").assertIsNotEnabled()
        rule.onNode(hasContentDescription("Valor del aporte")).performTextReplacement("200000")
        click("Aportar")
        waitForText("¡Meta cumplida!")
        // Completing the goal takes cash down to 700,000.
        waitForBalance(700_000.0)

        rule.onNode(hasContentDescription("Editar meta")).performClick()
        click("Eliminar meta")
        click("Continuar")
        click("Devolver a su origen")
        // Returning the goal's 300,000 to its source brings cash back to 1,000,000.
        click("Eliminar y devolver $300.000")
        waitForText("Aún no tienes metas", substring = true)
        waitForBalance(1_000_000.0)
    }

    /** When the server says less remains than the sheet knew, the payment is refused and the cap shown. */
    @Test fun serverCapRefusesAndShowsWhatRemains() {
        runBlocking { AppContainer.goalRepository.create("Moto", "other", 100_000.0, 0.0, "", null) }
        openPlanes("Metas")
        waitForText("Moto")
        pay("50000")
        val id = AppContainer.goalRepository.goals.value.single().id
        // This contribution goes straight to the repository while the sheet still holds 50,000,
        // leaving only 20,000 for the goal.
        runBlocking { AppContainer.goalRepository.contribute(id, 80_000.0, cash.id) }
        click("Aportar")
        waitForText("Puedes aportar máximo $20.000")
        // The refused payment leaves the goal at 80,000 and cash at 1,000,000 − 80,000 = 920,000.
        assertEquals(80_000.0, AppContainer.goalRepository.goals.value.single().currentAmount, 0.0)
        waitForBalance(920_000.0)
    }
}
