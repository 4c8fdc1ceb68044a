/*
 * Shows confirm requests through Confirm.ask over the home screen and counts how often their
 * action runs: a cancelled request must not run, and a request with an acknowledgement keeps its
 * confirm button disabled until that is ticked.
 */
package com.landeza.app.rules

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.landeza.app.AppTest
import com.landeza.app.ui.Confirm
import com.landeza.app.ui.ConfirmRequest
import org.junit.Assert.assertEquals
import org.junit.Test

/** The app's confirm dialog runs the request's action only when it is accepted. */
class ConfirmTest : AppTest() {
    override fun prepare() { signUp() }

    @Test fun onlyAnAcceptedRequestRuns() {
        waitForText("SALDO TOTAL")
        var runs = 0
        Confirm.ask(ConfirmRequest("¿Borrar la cuenta Caja?", lines = listOf("3 movimientos")) { runs++ })
        // The detail line passed in lines is matched by substring.
        waitForText("3 movimientos", substring = true)
        rule.onNodeWithText("Cancelar").performClick()
        rule.waitUntil { rule.onAllNodes(hasText("¿Borrar la cuenta Caja?")).fetchSemanticsNodes().isEmpty() }
        assertEquals(0, runs)

        Confirm.ask(ConfirmRequest("¿Borrar todo?", ack = "Entiendo", confirmLabel = "Borrar") { runs++ })
        waitForText("¿Borrar todo?")
        // Before Entiendo is ticked, Borrar is disabled, so this click must not run the action.
        rule.onNodeWithText("Borrar").assertIsNotEnabled().performClick()
        rule.onNodeWithText("Entiendo").performClick()
        rule.onNodeWithText("Borrar").performClick()
        rule.waitUntil { rule.onAllNodes(hasText("¿Borrar todo?")).fetchSemanticsNodes().isEmpty() }
        // One run in all: none from the cancelled request, one from the accepted one.
        assertEquals(1, runs)
    }
}
