package com.landeza.app.planes

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import com.landeza.app.ui.screens.budgets.PlanesPrefs
import org.junit.Assert.assertEquals
import org.junit.Test

class PlanesScreenTest : PlanesTest() {
    override fun prepare() {
        super.prepare()
        PlanesPrefs.setTab(context, 3)
    }

    /** No tab in the route: the last tab (fixed) opens; its "add income" opens an income and comes back. */
    @Test fun opensOnLastTabAndAddIncomeReturnsHere() {
        openPlanes()
        waitForText("LIBRE ESTE MES")
        click("Agregar ingreso")
        waitForText("Guardar movimiento")
        rule.onNode(hasText("Ingreso") and isSelectable()).assertIsSelected()
        rule.onNode(hasContentDescription("Valor")).performTextInput("300000")
        click("Salario")
        click("Guardar movimiento")
        waitForText("LIBRE ESTE MES")
        waitForText("+$300.000")
    }

    /** A loan from the new movement opens Planes on the loans tab, on its side, with the draft filled in. */
    @Test fun loanFromNewMovementOpensItsSide() {
        waitForText("SALDO TOTAL")
        rule.onNode(hasContentDescription("Agregar")).performClick()
        click("Registrar movimiento")
        rule.onNode(hasContentDescription("Valor")).performTextInput("40000")
        click("Más opciones")
        listOf("Me prestaron", "Ver préstamo").forEach {
            rule.onNode(hasText(it) and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)
        }
        waitForText("Nuevo préstamo recibido")
        waitForText("Debes")
        field(0).assertTextEquals("40000")
        assertEquals(2, PlanesPrefs.tab(context))
    }
}
